/*
 * Looks up the port of a named TCA server instance in the Windows registry under
 * HKEY_LOCAL_MACHINE. It tries the key prefixed with Wow6432Node first, then the unprefixed key.
 * If neither has a Port value it returns 0.
 */
package com.draleza.cfa.rhqplugin;

import org.rhq.core.system.SystemInfo;
import org.rhq.core.system.SystemInfoException;
import org.rhq.core.system.WindowsNativeSystemInfo;
import org.rhq.core.system.windows.RegistryEntry;

public class WindowsAppserver {

    static String TCAKEY  = "SOFTWARE\\Draleza\\TCF_Server";
    static String WOW64 = "Wow6432Node";    
    
    static int getPort(SystemInfo systemInfo,String instanceName) {
        // The caller must pass Windows system info; any other SystemInfo implementation fails this
        // cast.
        WindowsNativeSystemInfo winInfo = (WindowsNativeSystemInfo)systemInfo;
        
        RegistryEntry e = getRegistryEntry(winInfo, WOW64+"\\"+TCAKEY+"\\"+instanceName,"Port");
        
        if (e==null)
          e = getRegistryEntry(winInfo, TCAKEY+"\\"+instanceName,"Port");
        
        if (e==null)
            return 0;
        
        // The registry value's text is parsed as a decimal int, so a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(e.getValue().getValue().toString());
    }

   /**
    * Turns a lookup error into null, which lets getPort fall through to the second key and then to
    * 0.
    */
   private static RegistryEntry getRegistryEntry(WindowsNativeSystemInfo winInfo,String key,String name) {
        try {
            return winInfo.getRegistryEntry(RegistryEntry.Root.HKEY_LOCAL_MACHINE,key,name);
        }catch (SystemInfoException ex) {
            return null;
        }    
   }
    
}
