package au.com.meltefen.tools.lib;

import au.com.meltefen.util.FileUtil;
import au.com.meltefen.util.StaticFactory;

import java.io.File;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCPIPDefs {

    private static final File libDir = new File("D:/Work/Dev/Firmware/LIB");
    private static final File mapFile = new File(libDir, "tcpip/mplab/out/TCPIP.map");
    private static final File outFile = new File(libDir, "tcpip/mplab/out/StackAddrs.h");

    private static final int START_ADDR = 0x8000;
    private static final String START_SYMBOL = "StackStart";
    private static final String END_SYMBOL = "StackEnd";
    private static final String STACK_BASE_SYMBOL = "StackBase";
    private static final String STACK_SIZE_SYMBOL = "StackSize";
    private static final Pattern symbolPattern = Pattern.compile(" *([^ ]+) +0x([0-9a-f]+) +(?:program|data) .*");
    private static final Pattern startEndPattern = Pattern.compile(String.format(" *0x%06x +0x([0-9a-f]+) *", START_ADDR));
    private static final Pattern stackPattern = Pattern.compile(" *\\.stack +udata +0x([0-9a-f]+) +data +0x([0-9a-f]+) *");

    private static final String symbols[] = {
            START_SYMBOL,
            END_SYMBOL,

            "MainPowerDown",
            "MainInit",
            "MainTask",
            "MainSetTicks",
            "MainSetLEDs",

            "TCPOpen",
            "TCPDisconnect",
            "TCPClose",
            "TCPIsConnected",
            "TCPWasReset",
            "TCPIsGetReady",
            "TCPGet",
            "TCPDiscard",
            "TCPIsPutReady",
            "TCPPut",
            "TCPFlush",

            "UDPOpenEx",
            "UDPClose",
            "UDPIsOpened",
            "UDPIsGetReady",
            "UDPGet",
            "UDPDiscard",
            "UDPIsPutReady",
            "UDPPut",
            "UDPFlush",

            "FormatNetBIOSName",

            STACK_BASE_SYMBOL,
            STACK_SIZE_SYMBOL,

            "AppConfig",
            "ENCRevID",
            "UDPSocketInfo"
        };


   public static void main(String[] args) throws Exception {
       String rows[] = FileUtil.readTextFile(mapFile).split("[\\r\\n]+");

       Map<String, Integer> addrs = StaticFactory.newHashMap();
       for (String row : rows) {
           Matcher m;
           if ((m = symbolPattern.matcher(row)).matches()) {
               addrs.put(m.group(1), Integer.parseInt(m.group(2), 16));
           } else if ((m = startEndPattern.matcher(row)).matches()) {
               addrs.put(START_SYMBOL, START_ADDR);
               addrs.put(END_SYMBOL, Integer.parseInt(m.group(1), 16));
           } else if ((m = stackPattern.matcher(row)).matches()) {
               addrs.put(STACK_BASE_SYMBOL, Integer.parseInt(m.group(1), 16));
               addrs.put(STACK_SIZE_SYMBOL, Integer.parseInt(m.group(2), 16));
           }
       }

       Writer out = new StringWriter();
       out.write("#ifndef _STACK_ADDRS_H_\n");
       out.write("#define _STACK_ADDRS_H_\n");
       out.write("\n// *** GENERATED FILE - DO NOT EDIT ***\n\n");
       for (String symbol : symbols) {
           if (!addrs.containsKey(symbol)) {
               throw new RuntimeException("Symbol not found: " + symbol);
           }
           out.write(String.format("#define %-24s0x%04X\n", symbol + "_addr", addrs.get(symbol)));
       }
       out.write("\n#endif\n");

       out.flush();
       FileUtil.writeTextFile(outFile, out.toString());
   }

}
