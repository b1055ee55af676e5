/*
 * Checked exception whose toString returns exactly the message given.
 */
package Redundancy;


public class RedundantException extends Exception
{
   String excptMsg;

   public RedundantException( String msg)
   {
      excptMsg = msg;
   }

   public String toString()
   {
      return excptMsg;
   }

}
