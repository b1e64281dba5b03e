/*
 * Holds one funcAttr per procedure, keyed by its name, shared between the allocation pass and the
 * printer.
 */
package visitor;

import java.util.LinkedHashMap;

/**
 * The procedures of one program by name (MAIN's is "MAIN"), filled by SymbolTableVisitor
 * before GJDepthFirst prints the Kanga.
 */
public class SymbolTable {
    /**
     * Insertion order keeps MAIN first and the procedures in source order, so print() lists them
     * as written.
     */
    public LinkedHashMap<String, funcAttr> funcTable = new LinkedHashMap<>();

    // A short dump for debugging, on standard error so that the Kanga stays clean.
    public void print() {
        for (String f : funcTable.keySet()) {
            funcAttr a = funcTable.get(f);
            System.err.println(f + " [" + a.numArgs + "] [" + a.maxStackSpace + "] [" + a.maxArgs
                + "] registers " + a.regOf + " spilled " + a.spilledTemps);
        }
    }
}
