/*
 * Turns key codes into short texts: 1 to 6 match AudioKeyApi's status mapping, 1610813184 is what
 * a send on a closed channel returns, and any other code reads as "Error" and its number.
 */
package proguard.ftsafe.util;

public class ErrorMessages
{
    public static String getMessage(int code)
    {
        switch(code)
        {
            case 1: return "Refused by the key";
            case 2: return "No key";
            case 3: return "Another key";
            case 4: return "Wrong PIN";
            case 5: return "PIN locked";
            case 6: return "Cancelled";
            case 1610813184: return "Channel not open";
            default: return "Error " + code;
        }
    }
}
