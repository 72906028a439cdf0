/*
 * Loads the Zooyqr-lib native library on class initialisation and declares three native entry
 * points into it. A shared static ten-slot history sits alongside: appendCardInfo shifts every
 * entry down one slot, dropping slot 0, and writes slot 9, while GetCardString joins the non-null
 * slots from 9 down to 0, newest first.
 */
package com.calrenia.qrcode;

public class Jni {
    public native String stringFromJNI();
    public native int ZOOYAPI_GetCode(String image, String option,int[] info);
    public native int ZOOYAPI_GetCodeII(String image, String strPathName,int[] info);
    static {
        System.loadLibrary("Zooyqr-lib");
    }

    static String[] card_inf=new String[10];

    public static void appendCardInfo (String str)
    {
        for (int i=0;i<9;i++)
            card_inf[i]=card_inf[i+1];
        card_inf[9]=str;
    }

    public static String GetCardString()
    {
        String card_infall=new String() ;
        for (int i=9;i>=0;i--) {
            if(card_inf[i]!=null) {
                card_infall += card_inf[i];
            }
        }return card_infall;
    }
}
