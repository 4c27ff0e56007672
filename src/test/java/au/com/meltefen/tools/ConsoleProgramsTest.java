package au.com.meltefen.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.meltefen.tools.as1.Analyser;
import au.com.meltefen.tools.as1.CoeffRTD;
import au.com.meltefen.tools.lib.TCPIPDefs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console programs, and the start of BuilderMain and AS1Tool with a bad option. */
class ConsoleProgramsTest {

    static Supplier<String> out;

    @BeforeAll
    static void captureOutput() {
        out = TestSupport.tee(false);
    }

    private static String printed(int start) {
        return out.get().substring(start);
    }

    @Test
    void coeffRtdPrintsTheLinearisationTable() throws Exception {
        int start = out.get().length();
        CoeffRTD.main(new String[0]);
        String table = printed(start);
        assertTrue(table.contains("#define RTD_PLA_NSEG\t\t\t\t\t\t50\n"), table);
        String values = table.substring(table.indexOf("RTD_PLA_TABLE[] = {") + 20, table.indexOf("};"));
        String[] entries = values.trim().split(",\\s*");
        assertEquals(51, entries.length);
        // Temperatures in 1/160 deg.C at the ends, just beyond -200 and 850 deg.C less half the error band.
        assertEquals(-32003, Integer.parseInt(entries[0]));
        assertEquals(135998, Integer.parseInt(entries[50]));
    }

    @Test
    void analyserPrintsTheErrorOfAnOffsetCode() throws Exception {
        int start = out.get().length();
        Analyser.main(new String[0]);
        assertEquals("tActual=-200.0000, tMeasured=-199.9760, tError=0.0240\n"
                + "tActual=0.0000, tMeasured=0.0269, tError=0.0269\n"
                + "tActual=200.0000, tMeasured=200.0289, tError=0.0289\n"
                + "tActual=500.0000, tMeasured=500.0325, tError=0.0325\n", printed(start));
    }

    @Test
    void tcpipDefsTurnsTheMapIntoStackAddresses() throws Exception {
        // TCPIPDefs reads D:/Work/Dev/Firmware/LIB/..., relative to the working folder here.
        Path out = Paths.get("D:/Work/Dev/Firmware/LIB/tcpip/mplab/out");
        Files.createDirectories(out);
        List<String> map = new ArrayList<>(List.of(
                "                  Section       Type    Address   Location Size(Bytes)",
                "                   .stack      udata   0x000600       data   0x000100",
                "                               Start         End",
                "                            0x008000    0x00a3ff"));
        String[] program = {"MainPowerDown", "MainInit", "MainTask", "MainSetTicks", "MainSetLEDs", "TCPOpen", "TCPDisconnect",
            "TCPClose", "TCPIsConnected", "TCPWasReset", "TCPIsGetReady", "TCPGet", "TCPDiscard", "TCPIsPutReady", "TCPPut",
            "TCPFlush", "UDPOpenEx", "UDPClose", "UDPIsOpened", "UDPIsGetReady", "UDPGet", "UDPDiscard", "UDPIsPutReady",
            "UDPPut", "UDPFlush", "FormatNetBIOSName"};
        for (int i = 0; i < program.length; i++) map.add(String.format("%25s   0x%06x     program     extern", program[i], 0x8100 + 16 * i));
        map.add("                AppConfig   0x000700        data     extern");
        map.add("                 ENCRevID   0x000720        data     extern");
        Files.write(out.resolve("TCPIP.map"), map);
        assertEquals("Symbol not found: UDPSocketInfo", assertThrows(RuntimeException.class, () -> TCPIPDefs.main(new String[0])).getMessage());

        map.add("            UDPSocketInfo   0x000730        data     static");
        Files.write(out.resolve("TCPIP.map"), map);
        TCPIPDefs.main(new String[0]);
        String defs = Files.readString(out.resolve("StackAddrs.h"));
        assertTrue(defs.startsWith("#ifndef _STACK_ADDRS_H_\n#define _STACK_ADDRS_H_\n\n// *** GENERATED FILE - DO NOT EDIT ***\n\n"
                + "#define StackStart_addr         0x8000\n#define StackEnd_addr           0xA3FF\n"
                + "#define MainPowerDown_addr      0x8100\n#define MainInit_addr           0x8110\n"), defs);
        assertTrue(defs.endsWith("#define StackBase_addr          0x0600\n#define StackSize_addr          0x0100\n"
                + "#define AppConfig_addr          0x0700\n#define ENCRevID_addr           0x0720\n"
                + "#define UDPSocketInfo_addr      0x0730\n\n#endif\n"), defs);
    }

    @Test
    void badOptionEndsWithStatusOne(@TempDir Path dir) throws Exception {
        TestSupport.Run builder = TestSupport.runJava(dir, "au.com.meltefen.tools.builder.BuilderMain", "--bogus");
        assertEquals(1, builder.status());
        assertTrue(builder.output().contains("Try 'Builder --help' for available options."), builder.output());
        TestSupport.Run as1Tool = TestSupport.runJava(dir, "au.com.meltefen.tools.as1.AS1Tool", "--bogus");
        assertEquals(1, as1Tool.status());
        assertTrue(as1Tool.output().contains("Try 'AS1Tool --help' for available options."), as1Tool.output());
    }
}
