/*
 * Gson target for a device reply: an error code plus an optional nested device record.
 */
package com.midator.sAnalyzor;

import java.util.ArrayList;

public class IDNInf {
    public class DevInf {
        public String SN;
        public String IDN;
        public String IP;
        public int ID;
        public ArrayList<String> IPs;
    }

    public int Error;
    public DevInf Data;
}
