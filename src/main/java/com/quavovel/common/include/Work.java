/*
 * Holds one order's global info and a list of work units, and converts them to and from a JDOM
 * element. toXML writes a "Work" root with an isLastWork attribute, then the order info element if
 * one is set, then each unit's XML in list order. populate reverses this: it reads the flag, takes
 * a ProjectOrderInfo child or else a PeerOnDemandOrderInfo child, then each ProjectWorkUnit child.
 * For each of these it loads the class named by the ClassName attribute, checks the type, builds
 * it through a public no-argument constructor and lets it fill itself from that element.
 */
package com.quavovel.common.include;

import com.quavovel.common.state.State;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class Work implements State
{
   static Logger logger = Logger.getLogger(Work.class.getName());

   public static final String ROOT_TAG = "Work";

   // This is the global order info, the actual work is represented as a
   // subclass in the ArrayList.
   private OrderInfo myOrderInfo;

   private ArrayList<WorkUnit> myWork;
   
   /**
    * Defaults to true, and populate keeps the current value when the attribute is absent.
    */
   private boolean isLastWork = true;

   // =====================================================================
   // Constructor
   // =====================================================================
   public Work()
   {
      // Starting with an empty list lets addWork and toXML be used before any populate call.
      myWork = new ArrayList<WorkUnit>();
   }

   // =====================================================================
   // Serializable XML Methods
   // =====================================================================
   public Element toXML()
   {
      Element root = new Element("Work");
      // Written in lower case, though populate accepts any case.
      root.setAttribute("isLastWork", this.isLastWork?"true":"false");
      // Order info is optional on output, but populate throws unless one of its two order info
      // children is present.
      if (myOrderInfo != null)
      {
         root.addContent(myOrderInfo.toXML());
      }
      Iterator<WorkUnit> workIt = myWork.iterator();
      while (workIt.hasNext())
      {
         WorkUnit work = workIt.next();
         logger.debug(work.getClass().getName());
         root.addContent(work.toXML());
      }
      return root;
   }
   
   public boolean isLastWork()
   {
      return this.isLastWork;
   }
   
   public void setIsLastWork(boolean lastWork)
   {
      this.isLastWork = lastWork;
   }
   
   public void populate(Element thisElement) throws XMLParseException
   {
      // The list is replaced before parsing. If a later unit fails, it keeps the units built so
      // far.
      myWork = new ArrayList<WorkUnit>();
      logger.info("Building Work object from Element");
      
      String value = thisElement.getAttributeValue("isLastWork"); 
      if ( value != null)
      {
         // Any other value, such as "yes", sets the flag to false.
         this.isLastWork = (value.equalsIgnoreCase("true"));
      }
      try
      {
         // ProjectOrderInfo wins. If both children exist, the PeerOnDemandOrderInfo one is
         // ignored.
         Element classType = thisElement.getChild("ProjectOrderInfo");
         if (classType == null)
            classType = thisElement.getChild("PeerOnDemandOrderInfo");
         if (classType == null)
            throw new XMLParseException("No OrderInfo element found");
         // If it isn't there we will get a nullPointerException
         String name = classType.getAttribute("ClassName").getValue();
         // Passing false loads the class without running its static initialisers; they run when
         // the constructor is invoked below.
         Class cl = Class.forName(name, false, Work.class.getClassLoader());
         // The type is checked before construction, so a named class that is not an OrderInfo is
         // never instantiated.
         if (!OrderInfo.class.isAssignableFrom(cl))
            throw new XMLParseException(name + " is not an OrderInfo class");
         // getConstructor finds only a public no-argument constructor. Without one this throws
         // NoSuchMethodException, which is rethrown as XMLParseException.
         Constructor con = cl.getConstructor();
         myOrderInfo = (OrderInfo) con.newInstance();
         // The same child element, ClassName attribute included, is handed to the new object to
         // read its own fields.
         myOrderInfo.populate(classType);
         logger.info("Loaded orderInfo from Work element");
      }
      catch (ClassNotFoundException e)
      {
         logger.error("ClassNotFoundException " + e.getMessage());
         throw new XMLParseException(e.getMessage());
      }
      catch (NoSuchMethodException e)
      {
         logger.error("NoSuchMethodException " + e.getMessage());
         throw new XMLParseException(e.getMessage());
      }
      catch (IllegalAccessException e)
      {
         logger.error("IllegalAccessException " + e.getMessage());
         throw new XMLParseException(e.getMessage());
      }
      catch (InvocationTargetException e)
      {
         logger.error("InvocationTargetException in Work constructor  "
               + e.getMessage());
         throw new XMLParseException(e.getMessage());
      }
      catch (InstantiationException e)
      {
         logger.error("InstantiationTargetException in Work constructor  "
               + e.getMessage());
         throw new XMLParseException(e.getMessage());
      }
      // our workList may be empty and that's OK
      List workList = thisElement.getChildren("ProjectWorkUnit");
      if (workList == null)
         throw new XMLParseException("No WorkUnit objects found");

      // Only ProjectWorkUnit children are read, in document order, so the list order matches the
      // XML.
      Iterator workIt = workList.iterator();
      while (workIt.hasNext())
      {
         try
         {
            Element classType = (Element) workIt.next();
            // If it isn't there we will get a nullPointerException
            String name = classType.getAttribute("ClassName").getValue();
            Class cl = Class.forName(name, false, Work.class.getClassLoader());
            // As with order info, the subtype check comes before any constructor runs.
            if (!WorkUnit.class.isAssignableFrom(cl))
               throw new XMLParseException(name + " is not a WorkUnit class");
            Constructor con = cl.getConstructor();
            WorkUnit tmp = (WorkUnit) con.newInstance();
            tmp.populate(classType);
            logger.error("Adding WorkUnit: " + tmp);
            // A unit is added only after its populate call returns without throwing.
            myWork.add(tmp);
         }
         catch (ClassNotFoundException e)
         {
            logger.error("ClassNotFoundException " + e.getMessage());
            throw new XMLParseException(e.getMessage());
         }
         catch (NoSuchMethodException e)
         {
            logger.error("NoSuchMethodException " + e.getMessage());
            throw new XMLParseException(e.getMessage());
         }
         catch (IllegalAccessException e)
         {
            logger.error("IllegalAccessException " + e.getMessage());
            throw new XMLParseException(e.getMessage());
         }
         catch (InvocationTargetException e)
         {
            logger.error("InvocationTargetException in WorkUnit constructor  "
                  + e.getMessage());
            throw new XMLParseException(e.getMessage());
         }
         catch (InstantiationException e)
         {
            logger.error("InstantiationException in WorkUnit constructor  "
                  + e.getMessage());
            throw new XMLParseException(e.getMessage());
         }
      }
   }

   public String getRootTag()
   {
      return ROOT_TAG;
   }

   // =====================================================================
   // Addition Methods
   // =====================================================================
   public void addWork(WorkUnit newwork)
   {
      // Appends without checking. A null entry would make toXML and toString throw when they call
      // its methods.
      myWork.add(newwork);
   }

   public ArrayList<WorkUnit> getWork()
   {
      // Returns a copy of the list, so adding or removing on the result leaves this Work
      // unchanged, though the WorkUnit objects themselves are shared.
      return new ArrayList<WorkUnit>(myWork);
   }

   public void setOrderInfo(OrderInfo orderinfo)
   {
      // A null value is accepted; toXML then writes no order info element.
      myOrderInfo = orderinfo;
   }

   public OrderInfo getOrderInfo()
   {
      return myOrderInfo;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      // Output is wrapped in START- and END- lines carrying the runtime class name, so a subclass
      // shows its own name.
      sb.append("START-" + this.getClass().getName() + "\n");
      sb.append("myOrderInfo=" + myOrderInfo + "\n");
      sb.append("myWork=");
      Iterator<WorkUnit> workIt = myWork.iterator();
      while (workIt.hasNext())
      {
         WorkUnit work = workIt.next();
         // Each unit's text is followed by a newline, so units appear one per line after
         // "myWork=".
         sb.append(work.toString() + "\n");
      }
      sb.append("END-" + this.getClass().getName());
      return sb.toString();
   }
}
