// Stand-in for the Epson ePOS2 SDK (not available here): result codes handed to
// ReceiveListener.onPtrReceive. The app treats 0 as success.
package com.epson.epos2;

public class Epos2CallbackCode {
    public static final int CODE_SUCCESS = 0;
}
