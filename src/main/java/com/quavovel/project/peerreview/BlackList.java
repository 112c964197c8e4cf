/*
 * Keeps two in-memory string sets, one of users and one of system IDs, behind a single lazily
 * created instance, and answers membership checks against them. The constructor calls load, and
 * the lookups and load all synchronize on that instance.
 */
package com.quavovel.project.peerreview;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class BlackList {
   static Logger logger = Logger.getLogger(BlackList.class.getName());

   /**
    * Both paths are built once, at class initialization, from the configdir system property, so
    * setting the property later does not change them.
    */
   public static final String userFile = System.getProperty("configdir")+"/blacklist_user";
   public static final String sysidFile = System.getProperty("configdir")+"/blacklist_sysid";

   private static BlackList blackList; 

   private static void loadBlackList(HashSet<String> list, String filename)
   {
      
   }

   /**
    * Synchronized on the class, so concurrent first callers still get the same instance.
    */
   public static synchronized BlackList getInstance() 
   {
      if (blackList == null) 
         blackList = new BlackList();
      return blackList;
   }

   private HashSet<String> userBL = new HashSet<String>();       
   private HashSet<String> sysidBL = new HashSet<String>();


   private BlackList() 
   {
      load();
   }

   /**
    * Uses the same instance lock as load and the other lookup.
    */
   public synchronized boolean containsUser(String s) 
   {
      return userBL.contains(s);
   }

   public synchronized boolean containsSysID(String s) 
   {
      return sysidBL.contains(s);
   }


   public synchronized void load()
   {
   }

} // class
