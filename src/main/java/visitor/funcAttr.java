/*
 * Holds one procedure's allocation and emits the Kanga that moves values between a temp's home and
 * the registers an instruction uses. getTemp is the read side and store the write side;
 * transfer_args applies store to each incoming argument.
 */
package visitor;

import java.util.HashMap;

/**
 * One procedure as GJDepthFirst prints it: its header numbers and where each temp lives, one
 * register for the whole procedure or, when spilled, one stack slot.
 */
public class funcAttr {
    public int numArgs;         // the procedure's [n], 0 for MAIN
    public int maxArgs;         // most argument temps of any CALL in it
    public int maxStackSpace;   // all its SPILLEDARG slots
    public int curStackPointer; // first slot after the arguments and the spilled temps
    /**
     * Temp number to a name from REGS; allocate() puts each temp here or in spilledTemps, never
     * both.
     */
    public HashMap<Integer, String> regOf = new HashMap<>();
    public HashMap<Integer, Integer> spilledTemps = new HashMap<>(); // temp -> SPILLEDARG slot

    void print(String s) {
        System.out.println(s);
    }

    // The register that holds the temp; a spilled temp is loaded into reg first.
    public String getTemp(Integer temp, String reg, int lc) {
        Integer slot = spilledTemps.get(temp);
        if (slot == null)
            return regOf.get(temp);
        // Taking reg from the caller lets two spilled operands of one instruction be loaded into
        // different registers.
        print("\tALOAD " + reg + " SPILLEDARG " + slot);
        return reg;
    }

    // Moves value into the temp's place; a spilled temp takes it through v0.
    public void store(String temp, String value, int lc) {
        Integer t = Integer.valueOf(temp);
        Integer slot = spilledTemps.get(t);
        if (slot == null) {
            print("\tMOVE " + regOf.get(t) + " " + value);
            return;
        }
        // ASTORE stores only from a register, so the value goes through v0 first.
        print("\tMOVE v0 " + value);
        print("\tASTORE SPILLEDARG " + slot + " v0");
    }

    // At procedure entry: arguments 0-3 come in a0-a3, the rest in SPILLEDARG 0, 1, ...
    public void transfer_args(int lc) {
        for (int i = 0; i < numArgs; i++) {
            if (i < 4) {
                store("" + i, "a" + i, lc);
            } else {
                // Argument i of 4 or more sits in SPILLEDARG i-4, so argument 5 of Six comes from
                // SPILLEDARG 1.
                print("\tALOAD v0 SPILLEDARG " + (i - 4));
                store("" + i, "v0", lc);
            }
        }
    }
}
