/*
 * For each procedure, records per statement which temps it reads and writes, whether it falls
 * through and which label it may jump to. At the procedure's end, allocate() turns these into
 * liveness by a backward fixed point and then into one live range per temp. It then gives each
 * temp a register greedily, in order of first statement, and spills it to a stack slot when all 18
 * are taken. The per-statement lists are shared state that begin() clears, so each procedure must
 * be allocated before the next is visited.
 */
package visitor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;

import syntaxtree.Call;
import syntaxtree.CJumpStmt;
import syntaxtree.ErrorStmt;
import syntaxtree.Goal;
import syntaxtree.HLoadStmt;
import syntaxtree.JumpStmt;
import syntaxtree.Label;
import syntaxtree.MoveStmt;
import syntaxtree.Node;
import syntaxtree.NodeOptional;
import syntaxtree.NodeSequence;
import syntaxtree.Procedure;
import syntaxtree.Stmt;
import syntaxtree.StmtExp;
import syntaxtree.StmtList;
import syntaxtree.Temp;

/**
 * Fills a SymbolTable before GJDepthFirst prints: numbers each procedure's statements as its lc
 * does, records the temps each one reads and writes and where it may go next, then works out
 * liveness and gives each temp a register or a stack slot.
 */
public class SymbolTableVisitor extends DepthFirstVisitor {
    // t0-t9 are saved around each CALL and s0-s7 in each procedure; a0-a3, v0, v1 are scratch.
    static final String[] REGS = {"t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9",
        "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7"};
    SymbolTable st;
    funcAttr curFunc;
    // One entry per statement, numbered as lc; the RETURN (MAIN's END) comes last.
    ArrayList<BitSet> use = new ArrayList<>(), def = new ArrayList<>();
    ArrayList<String> jump = new ArrayList<>();  // label of a JUMP or CJUMP
    ArrayList<Boolean> next = new ArrayList<>(); // false when it never goes on to the next one
    /**
     * Label to the index of the statement it stands before, used to find a jump's target entry.
     */
    HashMap<String, Integer> labels = new HashMap<>();
    /**
     * Set by any CALL; adds ten slots for saving t0-t9 to the procedure's stack size.
     */
    boolean hasCall;

    public SymbolTableVisitor(SymbolTable st) {
        this.st = st;
    }

    void begin(String fname, int numArgs) {
        curFunc = new funcAttr();
        curFunc.numArgs = numArgs;
        st.funcTable.put(fname, curFunc);
        use.clear(); def.clear(); jump.clear(); next.clear(); labels.clear();
        hasCall = false;
    }

    void stmt() {
        // Defaults: reads and writes nothing, no jump, falls through; the visit methods then mark
        // the entry at last().
        use.add(new BitSet()); def.add(new BitSet()); jump.add(null); next.add(true);
    }

    int last() {
        return use.size() - 1;
    }

    int num(Temp n) {
        return Integer.parseInt(n.f1.f0.tokenImage);
    }

    public void visit(Goal n) {
        begin("MAIN", 0);
        n.f1.accept(this);
        stmt();
        // Allocate before visiting the procedures, because their begin() clears MAIN's statement
        // lists.
        allocate(0);
        n.f3.accept(this);
    }

    public void visit(Procedure n) {
        begin(n.f0.f0.tokenImage, Integer.parseInt(n.f2.f0.tokenImage));
        n.f4.accept(this);
        allocate(8);
    }

    public void visit(StmtExp n) {
        n.f1.accept(this);
        // The RETURN entry is added before its expression is visited, so a returned temp counts as
        // read by the RETURN.
        stmt();
        n.f3.accept(this);
    }

    public void visit(StmtList n) {
        for (Enumeration<Node> e = n.f0.elements(); e.hasMoreElements(); ) {
            NodeSequence s = (NodeSequence) e.nextElement();
            NodeOptional l = (NodeOptional) s.elementAt(0);
            // At this point use.size() is the index the labelled statement is about to get.
            if (l.present())
                labels.put(((Label) l.node).f0.tokenImage, use.size());
            s.elementAt(1).accept(this);
        }
    }

    public void visit(Stmt n) {
        // The entry must exist before the children are visited, since they mark last().
        stmt();
        n.f0.accept(this);
    }

    public void visit(ErrorStmt n) {
        next.set(last(), false);
    }

    public void visit(CJumpStmt n) {
        n.f1.accept(this);
        // next stays true: a CJUMP may fall through or jump, so both successors feed its liveness.
        jump.set(last(), n.f2.f0.tokenImage);
    }

    public void visit(JumpStmt n) {
        next.set(last(), false);
        jump.set(last(), n.f1.f0.tokenImage);
    }

    public void visit(HLoadStmt n) {
        // The destination is only marked written and not visited as a Temp, so it is not counted
        // as read; the address temp in f2 is.
        def.get(last()).set(num(n.f1));
        n.f2.accept(this);
    }

    public void visit(MoveStmt n) {
        // As with HLOAD, only f2 is visited, so MOVE TEMP 1 PLUS TEMP 1 1 reads TEMP 1 through its
        // expression but not through its destination.
        def.get(last()).set(num(n.f1));
        n.f2.accept(this);
    }

    public void visit(Call n) {
        hasCall = true;
        // n.f3 holds the argument temps, so CALL Six with six temps raises maxArgs to 6.
        curFunc.maxArgs = Math.max(curFunc.maxArgs, n.f3.size());
        // super.visit reaches the callee expression and the argument temps, which become reads of
        // this statement.
        super.visit(n);
    }

    public void visit(Temp n) {
        // Any temp not handled above is a read by the current statement.
        use.get(last()).set(num(n));
    }

    // saved: the slots the procedure keeps s0-s7 in (0 in MAIN)
    void allocate(int saved) {
        int n = use.size();
        BitSet[] in = new BitSet[n];
        for (int i = 0; i < n; i++)
            in[i] = new BitSet();
        // live on entry: read here, or live after and not written here; to a fixed point
        for (boolean changed = true; changed; ) {
            changed = false;
            // Walking backwards lets most liveness pass in one sweep; loops need more sweeps,
            // repeated until no set changes.
            for (int i = n - 1; i >= 0; i--) {
                BitSet live = new BitSet();
                // The last entry (RETURN or END) has no successor, so only what it reads is live
                // there.
                if (next.get(i) && i + 1 < n)
                    live.or(in[i + 1]);
                // A jump adds the live-in of its labelled statement; in labelsAndJumps, JUMP L1
                // keeps TEMP 2 live through the whole loop.
                if (jump.get(i) != null)
                    live.or(in[labels.get(jump.get(i))]);
                // Removing writes before adding reads keeps TEMP 1 live on entry to MOVE TEMP 1
                // PLUS TEMP 1 1.
                live.andNot(def.get(i));
                live.or(use.get(i));
                changed |= !live.equals(in[i]);
                in[i] = live;
            }
        }
        // A temp's range: where it is live on entry or written; arguments are written before 0.
        HashMap<Integer, BitSet> range = new HashMap<>();
        for (int i = 0; i < n; i++) {
            BitSet here = (BitSet) in[i].clone();
            // Adding writes gives a temp that is written but never read a range too, so its store
            // still has a place.
            here.or(def.get(i));
            for (int t = here.nextSetBit(0); t >= 0; t = here.nextSetBit(t + 1))
                range.computeIfAbsent(t, k -> new BitSet()).set(i);
        }
        // Arguments are copied in at entry, so they conflict with anything live at statement 0
        // even if first read later.
        for (int t = 0; t < curFunc.numArgs; t++)
            range.computeIfAbsent(t, k -> new BitSet()).set(0);
        // In order of their first statement, each temp takes the first register that no temp of
        // an overlapping range holds; with none left it is spilled.
        ArrayList<Integer> temps = new ArrayList<>(range.keySet());
        // Earliest start first. In mainOnly, TEMP 1's range is {0,1,2} and TEMP 4 starts at 3, so
        // TEMP 4 reuses t0.
        temps.sort(Comparator.comparingInt(t -> range.get(t).nextSetBit(0)));
        HashMap<Integer, Integer> reg = new HashMap<>();
        // Slots 0 to numArgs-5 hold incoming arguments past the fourth, so spills start after
        // them; with 6 arguments the first spill lands in slot 2.
        int slot = Math.max(curFunc.numArgs - 4, 0);
        for (Integer t : temps) {
            BitSet taken = new BitSet();
            // Only temps holding registers are checked, so spilled temps never block a register.
            for (Integer u : reg.keySet())
                if (range.get(u).intersects(range.get(t)))
                    taken.set(reg.get(u));
            // Lowest free index first, so t registers are used before s registers.
            int r = taken.nextClearBit(0);
            if (r < REGS.length) {
                reg.put(t, r);
                curFunc.regOf.put(t, REGS[r]);
            } else
                curFunc.spilledTemps.put(t, slot++);
        }
        curFunc.curStackPointer = slot;
        // Six [6] with no spills and no CALL gives 2 + 8 + 0 = 10; MAIN with a CALL and no spills
        // gives 0 + 0 + 10 = 10.
        curFunc.maxStackSpace = slot + saved + (hasCall ? 10 : 0);
    }
}
