package TB.collab.pecomm;

import TB.collab.apps.ServerAppCode;

import java.util.Enumeration;
import java.util.Hashtable;

/**Stores the output messages of a job by type and keeps track of
*what each client has read.*/
public class Messages {

   private final int m_iMAXSIZE;

   private ServerAppCode m_sacApp;

   /**Constructor takes in the application that filters the messages
    * and a max queue size.*/
   Messages (ServerAppCode sacApp, int iMaxSize){
      m_iMAXSIZE=iMaxSize;
      m_htMsgArrays = new Hashtable();
      m_sacApp = sacApp;
      // err, ccs and out exist from the start, so clients registered now get entries for all
      // three.
      m_htMsgArrays.put("err", new WrapArray(m_iMAXSIZE));
      m_htMsgArrays.put("ccs", new WrapArray(m_iMAXSIZE));
      m_htMsgArrays.put("out", new WrapArray(m_iMAXSIZE));

      m_htClientList=new Hashtable();
   }

   public void addMessage (String strType, Message msg){
      // The application can drop a message; only messages it accepts are stored.
      if (m_sacApp.processJobMessage(strType, msg)){
          WrapArray waArray=(WrapArray)m_htMsgArrays.get(strType);
          if (waArray==null){
             // A new type gets an array on first message, and the clients already registered an
             // entry for it, as registerClient gives them.
             waArray = new WrapArray(m_iMAXSIZE);
             m_htMsgArrays.put(strType, waArray);
             Enumeration enumClients = m_htClientList.elements();
             while (enumClients.hasMoreElements()){
                ((Hashtable)enumClients.nextElement()).put(strType, new ClientQueueInfo(m_iMAXSIZE));
             }
          }
          waArray.addMessage(msg);
      }
   } // End the addMessage() method

   /**Used mostly for debugging */
   public int numClients(){
      return m_htClientList.size();
   }

   /**Returns a has-this-client-been-here-before true/false*/
   public boolean isRegistered(String strClient){
      if (m_htClientList.get(strClient)==null){ return false;}
      return true;
   } // end the isRegistered method

   /**Creates an entry in the set of characteristics of this type 
    * for this client.*/
   public void registerClient(String strClient){

      Hashtable htClientType = new Hashtable();

      Enumeration enumTypes = m_htMsgArrays.keys();
      while (enumTypes.hasMoreElements()){
         String strType = (String)enumTypes.nextElement();
         // Each client keeps its own read position per type, taken from the types present at this
         // moment.
         htClientType.put(strType, new ClientQueueInfo(m_iMAXSIZE));
      }

      m_htClientList.put(strClient, htClientType);
   } // End the registerClient method

   public void setMessageQueue(String strClient, String strType, int iNth, int iOnlyLast){
      Hashtable htClient=(Hashtable)m_htClientList.get(strClient);
      ClientQueueInfo cqiClientType = (ClientQueueInfo)htClient.get(strType);
      // iNth is not used; only the "only last" setting is stored.
      cqiClientType.m_iOnlyLast=iOnlyLast;
   }

   public void removeClient(String strClient){
      m_htClientList.remove(strClient);
   }

   /**Do not use!!!  Blocks until the message with this number exists. */
   public synchronized Message getMessage (String strType, int iNum){
      WrapArray waArrayType = (WrapArray)m_htMsgArrays.get(strType);
      // Polls every 100 ms with no timeout; it returns only once that number has been added.
      while (waArrayType.getLastIndex()<iNum){
         try {
            wait(100);              // Wait for the message to show up -- it should be added
         } catch (InterruptedException e){
         }                        // into a queue pretty soon.
      } 
      return waArrayType.getMsg(iNum); 
   } // End the getMessage(type, num) method.


   /**The basic use getMessage() method - just takes in a client 
   *name and a type and gets the next unread message.*/
   public Message getMessage (String strClient, String strType, boolean bAdvance){
      Hashtable htClient=(Hashtable)m_htClientList.get(strClient);
      WrapArray waArrayType=(WrapArray)m_htMsgArrays.get(strType);
      // A client removed from the job, or a type with no message yet, has nothing to read
      if (htClient==null || waArrayType==null){return null;}
      ClientQueueInfo cqiClientType = (ClientQueueInfo)htClient.get(strType);
      // If there are messages to deliver return the next one, otherwise return null
      int iLatest=waArrayType.getLastIndex();

      if (cqiClientType.m_iLastRead<iLatest){ //There are unread messages

         int iOldest=waArrayType.getFirstIndex();
         int iToRead=cqiClientType.m_iLastRead+1;
         // When the wrap array has dropped older messages, reading skips ahead to the oldest one
         // still held.
         if (iToRead < iOldest){iToRead=iOldest;}
         if (bAdvance){
            cqiClientType.m_iLastRead=iToRead;
         }
         return waArrayType.getMsg(iToRead);

      } else {
         return null;
      }

   } // End the getMessage() method

   public Message [] getMessageArray(String strClient, String strType, int iBeginning, int iEnding, boolean bAdvance){

      Hashtable htClient=(Hashtable)m_htClientList.get(strClient);
      if (htClient==null){return null;}
      ClientQueueInfo cqiClientType = (ClientQueueInfo)htClient.get(strType);
      WrapArray waArrayType=(WrapArray)m_htMsgArrays.get(strType);
      if (waArrayType==null){return null;}

      int iBeg=iBeginning;
      int iEnd=iEnding;

      if (iBeginning==-1){// start after the last message read
         iBeg=cqiClientType.m_iLastRead + 1;
         // Nothing read yet (m_iLastRead is -1): start at the oldest message held.
         if (iBeg==0){iBeg=waArrayType.getFirstIndex();}
      }

      if (iEnding==-1){ iEnd = waArrayType.getLastIndex();}  // Otherwise, end at the end of the array

      Message [] rgmsgToReturn = waArrayType.getSubArray(iBeg, iEnd);

      if (bAdvance){
         // Advancing sets the position to iEnd, even when the caller gave an explicit end.
         cqiClientType.m_iLastRead=iEnd;
      }

      return rgmsgToReturn;

   } // End the middling getMessageArray() method


   public Message [] getNewMessageArray(String strClient, String strType, boolean bAdvance){
      return getMessageArray(strClient, strType, -1, -1, bAdvance);
   } // end the getNewMessageArray method


   public Message getMessage(String strClient, boolean bAdvance){

      Hashtable htClient=(Hashtable)m_htClientList.get(strClient);
      if (htClient==null){return null;}
      Enumeration enumTypes = htClient.keys();

      String strBestType=null;
      long lBestCreation=Long.MAX_VALUE;

      // Find the type whose next unread message is the oldest
      while (enumTypes.hasMoreElements()){

         String strType = (String)enumTypes.nextElement();

         WrapArray waArrayType=(WrapArray)m_htMsgArrays.get(strType);
         ClientQueueInfo cqiClientType = (ClientQueueInfo)htClient.get(strType);

         int iLatest=waArrayType.getLastIndex();
         if (cqiClientType.m_iLastRead<iLatest){

            // The next unread message, or the oldest held one if it was dropped, as the per-type
            // getMessage reads it.
            long lCreation = waArrayType.getMsg(Math.max(cqiClientType.m_iLastRead+1,
                  waArrayType.getFirstIndex())).m_lCreationTime;
            if (lCreation < lBestCreation){
               lBestCreation = lCreation;
               strBestType = strType;
            }
         }

      }

      if (strBestType == null){
         return null;               
      } else {
         return getMessage(strClient, strBestType, bAdvance);
      }
   }


   
   public void removeAllClients(){
      m_htClientList.clear();
   }

   private Hashtable m_htClientList;
   private Hashtable m_htMsgArrays;   // Maps each type to its WrapArray

}
