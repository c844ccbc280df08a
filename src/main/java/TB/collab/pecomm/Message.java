/*
 * Holds one tagged piece of job output: a creation time, a tag such as "out" or "err", and raw
 * bytes; Job makes one per relayed line and Messages stores it under that tag.
 */
package TB.collab.pecomm;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {
   /**
    * Job passes System.currentTimeMillis(), so the time is milliseconds since the epoch, as
    * toString's Date expects.
    */
   public Message(long lCreationTime, String strResponse, byte[] rgbtData){
      m_lCreationTime=lCreationTime;
      m_strResponse=strResponse;
      m_rgbtData=rgbtData;
   }

   public int m_iNumber;
   public long m_lCreationTime;
   public String m_strResponse;
   public byte[] m_rgbtData;

   public Message(){
   }
   
   /**
    * A message with no data, as after the empty constructor, shows size 0.
    */
   public String toString(){
      byte[] rgbtData = (m_rgbtData == null) ? new byte[0] : m_rgbtData;
      return "Number: "+m_iNumber+"  Time: "+(new Date(m_lCreationTime))+"   "
             +"Tag: "+m_strResponse+"   Size: "+rgbtData.length+"\n"+new String(rgbtData)+"\n";
   }
    
}
