/*
 * Stand-in for the adapter lookup of Maxim's 1-Wire API for Java, which no registry serves. There is
 * no 1-Wire hardware here: the default adapter is a simulated bus that holds one simulated AS1
 * sensor when the system property onewire.as1.memory names its memory file, and nothing otherwise.
 */
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.util.Objects;

public class OneWireAccessProvider {

    private static DSPortAdapter adapter;
    private static String memoryFile;

    /**
     * The same adapter, and so the same sensor memory, while the property stays the same; it holds
     * the port until it is freed.
     */
    public static synchronized DSPortAdapter getDefaultAdapter() throws OneWireException {
        String file = System.getProperty("onewire.as1.memory");
        if (adapter == null || !Objects.equals(file, memoryFile)) {
            adapter = new DSPortAdapter(file);
            memoryFile = file;
        }
        DSPortAdapter.takePort();
        return adapter;
    }
}
