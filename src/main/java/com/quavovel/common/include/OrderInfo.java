/*
 * Holds numeric identifiers for an order and moves them to and from XML attributes. populate reads
 * each attribute from a JDOM element when it is present, and toXML writes the same four back under
 * the OrderInfo root tag, so an element can round-trip. Every identifier starts at -1 and keeps
 * that value when its attribute is absent. orderGroupID is set only through its setter, and
 * neither populate nor toXML reads or writes it.
 */
package com.quavovel.common.include;

import com.quavovel.common.state.State;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class OrderInfo implements State
{
   static Logger logger = Logger.getLogger(OrderInfo.class.getName());

   public static final String ROOT_TAG = "OrderInfo";

   /**
    * -1 is the starting value; it survives populate when the attribute is missing, and toXML
    * writes it as "-1".
    */
   private long workID = -1;

   private long workGroupID = -1;

   private long orderID = -1;

   private long orderGroupID = -1;

   private long jobID = -1;

   public OrderInfo()
   {
   }

   public OrderInfo(Element doc) throws InstantiationException
   {
   }

   public void populate(Element thisElement) throws XMLParseException
   {
      logger.info("Building new OrderInfo from Element");
      String propertyName = null;
      // propertyName tracks the attribute being read so that both catch blocks can name it in
      // their messages.
      try
      {

         // Get the workID
         propertyName = "workID";
         Attribute attr = thisElement.getAttribute(propertyName);
         // A missing attribute leaves the field at its current value, while non-numeric text such
         // as "abc" makes getLongValue throw DataConversionException.
         if (attr != null)
            workID = attr.getLongValue();

         // Get the workGroupID
         propertyName = "workGroupID";
         attr = thisElement.getAttribute(propertyName);
         if (attr != null)
            workGroupID = attr.getLongValue();

         // Get the orderID
         propertyName = "orderID";
         attr = thisElement.getAttribute(propertyName);
         if (attr != null)
            orderID = attr.getLongValue();

         // Get the jobID
         propertyName = "jobID";
         attr = thisElement.getAttribute(propertyName);
         if (attr != null)
            jobID = attr.getLongValue();

      }
      catch (DataConversionException e)
      {
         // Wraps the conversion failure; for example, workID="abc" yields "workID attribute did
         // not contain a valid number".
         throw new XMLParseException(propertyName + " attribute did not contain "
               + "a valid number");
      }
      catch (NullPointerException e)
      {
         // With a null element the first getAttribute call throws, so the message becomes "Could
         // not find workID Attribute".
         if (propertyName != null)
         {
            throw new XMLParseException("Could not find " + propertyName + " Attribute");
         }
      }
   }

   public long getWorkID()
   {
      return workID;
   }

   public void setWorkID(long workID)
   {
      this.workID = workID;
   }

   public long getWorkGroupID()
   {
      return workGroupID;
   }

   public void setWorkGroupID(long workGroupID)
   {
      this.workGroupID = workGroupID;
   }

   public long getOrderGroupID()
   {
      return orderGroupID;
   }

   public void setOrderGroupID(long orderGroupID)
   {
      this.orderGroupID = orderGroupID;
   }

   public long getOrderID()
   {
      return orderID;
   }

   public void setOrderID(long orderID)
   {
      this.orderID = orderID;
   }

   public long getJobID()
   {
      return jobID;
   }

   public void setJobID(long jobID)
   {
      this.jobID = jobID;
   }

   public String getRootTag()
   {
      return ROOT_TAG;
   }

   public Element toXML()
   {
      // Writes the four identifiers that populate reads, so this output can be passed straight
      // back into populate.
      Element root = new Element(getRootTag());
      root.setAttribute("workID", Long.toString(workID));
      root.setAttribute("workGroupID", Long.toString(workGroupID));
      root.setAttribute("orderID", Long.toString(orderID));
      root.setAttribute("jobID", Long.toString(jobID));
      return root;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      // Output spans several lines between START- and END- markers that carry the runtime class
      // name.
      sb.append("START-" + this.getClass().getName() + "\n");
      sb.append("workID=" + workID + "\n");
      sb.append("workGroupID=" + workGroupID + "\n");
      sb.append("orderID=" + orderID + "\n");
      sb.append("jobID=" + jobID + "\n");
      sb.append("END-" + this.getClass().getName());
      return sb.toString();
   }

}
