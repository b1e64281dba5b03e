/*
 * Walks a parsed program of temps, labels and heap statements and prints a register-based
 * translation to standard output, one instruction per line. Per-function data such as argument
 * count, stack space and spilled temps comes from the symbol table st, reached through curFunc,
 * which is reset as each function starts. The Integer threaded through visits is a code: INDEX
 * asks a temp for its bare number, V0 or V1 names the scratch register to use, and a non-negative
 * value is a call-argument position. The statement counter lc and the flag print_label are shared
 * state that statement visits advance.
 */
package visitor;

import java.util.Enumeration;

import syntaxtree.BinOp;
import syntaxtree.CJumpStmt;
import syntaxtree.Call;
import syntaxtree.ErrorStmt;
import syntaxtree.Exp;
import syntaxtree.Goal;
import syntaxtree.HAllocate;
import syntaxtree.HLoadStmt;
import syntaxtree.HStoreStmt;
import syntaxtree.IntegerLiteral;
import syntaxtree.JumpStmt;
import syntaxtree.Label;
import syntaxtree.MoveStmt;
import syntaxtree.NoOpStmt;
import syntaxtree.Node;
import syntaxtree.NodeList;
import syntaxtree.NodeListOptional;
import syntaxtree.NodeOptional;
import syntaxtree.NodeSequence;
import syntaxtree.NodeToken;
import syntaxtree.Operator;
import syntaxtree.PrintStmt;
import syntaxtree.Procedure;
import syntaxtree.SimpleExp;
import syntaxtree.Stmt;
import syntaxtree.StmtExp;
import syntaxtree.StmtList;
import syntaxtree.Temp;

/**
 * Provides default methods which visit each node in the tree in depth-first
 * order.  Your visitors may extend this class.
 */
public class GJDepthFirst<R,A> implements GJVisitor<String,Integer> {
    public SymbolTable st = new SymbolTable();
    /**
     * Name of the function being emitted, prefixed to every label so that labels from different
     * functions stay distinct; for example, label L1 in Foo prints as Foo_L1.
     */
    String fname;
    funcAttr curFunc;
    /**
     * Index of the current statement within the function, passed to getTemp and store; it is reset
     * to 0 at each function start and incremented after each Stmt.
     */
    int lc = 0;
    Boolean print_label = false;
    int debug = 0;
    /**
     * Next free SPILLEDARG slot; every save must be matched by a restore in reverse order so the
     * value returns to where it started.
     */
    int curStackPointer = 0;

    /**
     * Codes for Temp visits; all are negative so they cannot clash with call-argument positions,
     * which start at 0.
     */
    int INDEX = -1;
    int V0 = -2;
    int V1 = -3;
    void print(String s){
        System.out.println(s);
    }

    //
    // Auto class visitors--probably don't need to be overridden.
    //
    public String visit(NodeList n, Integer argu) {
        String _ret=null;
        for ( Enumeration<Node> e = n.elements(); e.hasMoreElements(); ) {
            e.nextElement().accept(this,argu);
        }
        return _ret;
    }

    public String visit(NodeListOptional n, Integer argu) {
        if ( n.present() ) {
            String _ret=null;
            // _count stays null for ordinary lists; under a Call it starts at 0 and numbers the
            // argument temps 0, 1, 2 and so on.
            Integer _count=argu;
            for ( Enumeration<Node> e = n.elements(); e.hasMoreElements(); ) {
                e.nextElement().accept(this,_count);
                if(_count != null)
                    _count++;
            }
            return _ret;
        }
        else
            return null;
    }

    public String visit(NodeOptional n, Integer argu) {
        if ( n.present() )
            n.node.accept(this,argu);
        return null;
    }

    public String visit(NodeSequence n, Integer argu) {
        String _ret=null;
        for ( Enumeration<Node> e = n.elements(); e.hasMoreElements(); ) {
            e.nextElement().accept(this,argu);
        }
        return _ret;
    }

    /**
     * Keyword tokens yield their own text, which is how Operator returns LT, PLUS and the others.
     */
    public String visit(NodeToken n, Integer argu) { return n.tokenImage; }

    //
    // User-generated visitor methods below
    //

    /**
     * f0 -> "MAIN"
     * f1 -> StmtList()
     * f2 -> "END"
     * f3 -> ( Procedure() )*
     * f4 -> <EOF>
     */
    public String visit(Goal n, Integer argu) {
		if(debug > 0 ) st.print();
        lc=0;
        fname = "MAIN";
        curFunc = st.funcTable.get("MAIN");
		
        curStackPointer = curFunc.curStackPointer;
        // The header carries argument count, stack space and maximum call arguments from the
        // symbol table; unlike Procedure, MAIN saves no s registers.
        print("MAIN [" + curFunc.numArgs + "] [" + curFunc.maxStackSpace + "] [" + curFunc.maxArgs +"]");
        n.f1.accept(this, null);
        print("END");
        if(curFunc.spilledTemps.size() > 0)
            print("//SPILLED");
        else
            print("//NOTSPILLED");
        // Procedures are emitted after MAIN, and each resets fname, curFunc, lc and
        // curStackPointer.
        n.f3.accept(this, null);
        return null;
    }

    /**
     * f0 -> Label()
     * f1 -> "["
     * f2 -> IntegerLiteral()
     * f3 -> "]"
     * f4 -> StmtExp()
     */
    public String visit(Procedure n, Integer argu) {
		lc=0;
		print("\n");
        fname = n.f0.f0.tokenImage;
        curFunc = st.funcTable.get(fname);
        curStackPointer = curFunc.curStackPointer;
        print(fname + " [" + curFunc.numArgs + "] [" + curFunc.maxStackSpace + "] [" + curFunc.maxArgs +"]");
        // Saves s0 to s7 in consecutive slots; for example, starting at pointer 5, s0 goes to slot
        // 5 and s7 to slot 12, leaving the pointer at 13.
        for(int i = 0; i < 8; i++){
            print("\tASTORE SPILLEDARG " + (curStackPointer++) + " s" + i);
        } 
		// Called after the saves and before the body, while lc is still 0.
		curFunc.transfer_args(lc);
        n.f4.accept(this, null);
        // Restores in reverse with pre-decrement, so s7 is read back from slot 12 first and the
        // pointer ends at 5 again.
        for(int i = 7; i  >= 0; i--){
            print("\tALOAD s" + i + " SPILLEDARG " + (--curStackPointer));
        } 
        print("END");
        if(curFunc.spilledTemps.size() > 0)
            print("//SPILLED");
        else
            print("//NOTSPILLED");
        return null;
    }

    /**
     * f0 -> "BEGIN"
     * f1 -> StmtList()
     * f2 -> "RETURN"
     * f3 -> SimpleExp()
     * f4 -> "END"
     */
    public String visit(StmtExp n, Integer argu) {
        // f1 : Begin Stmt
		n.f1.accept(this, null);
        // Return
        String res = n.f3.accept(this, null);
        // The result is placed in v0 as the return value, after all body statements.
        print("\tMOVE v0 " + res);
        return null;
    }

    /**
     * f0 -> ( ( Label() )? Stmt() )*
     */
    public String visit(StmtList n, Integer argu) {
        // Labels met directly in the list are statement labels and print as fname_label
        // definitions; the flag is cleared when the list ends.
        print_label = true;
        n.f0.accept(this, null);
        print_label = false;
        return null;
    }
	
    /**
     * f0 -> NoOpStmt()
     *       | ErrorStmt()
     *       | CJumpStmt()
     *       | JumpStmt()
     *       | HStoreStmt()
     *       | HLoadStmt()
     *       | MoveStmt()
     *       | PrintStmt()
     */
    public String visit(Stmt n, Integer argu) {
        // Labels inside a statement are jump targets, not definitions, so printing is off during
        // the statement and back on for the next optional label.
        print_label = false;
        n.f0.accept(this, null);
        print_label = true;
        lc++;
        return null;
    }

    /**
     * f0 -> "NOOP"
     */
    public String visit(NoOpStmt n, Integer argu) {
        print("\tNOOP");
        return null;
    }

    /**
     * f0 -> "ERROR"
     */
    public String visit(ErrorStmt n, Integer argu) {
        print("\tERROR");
        return null;
    }

    /**
     * f0 -> "CJUMP"
     * f1 -> Temp()
     * f2 -> Label()
     */
    public String visit(CJumpStmt n, Integer argu) {
        String t1 = n.f1.accept(this, V0);
        String lab = n.f2.accept(this, null);
        print("\tCJUMP " + t1 + " "+ fname +"_"+lab);
        return null;
    }

    /**
     * f0 -> "JUMP"
     * f1 -> Label()
     */
    public String visit(JumpStmt n, Integer argu) {
        String lab = n.f1.accept(this, null);
        print("\tJUMP "+fname +"_"+ lab);
        return null;
    }

    /**
     * f0 -> "HSTORE"
     * f1 -> Temp()
     * f2 -> IntegerLiteral()
     * f3 -> Temp()
     */
    public String visit(HStoreStmt n, Integer argu) {
        // Base and value use different scratch registers, v0 and v1, so resolving the second
        // cannot overwrite the first.
        String t1 = n.f1.accept(this, V0);
        String t2 = n.f3.accept(this, V1);
        String offset = n.f2.accept(this, null);
        print("\tHSTORE " + t1 + " "+ offset + " " + t2);
        return null;
    }

    /**
     * f0 -> "HLOAD"
     * f1 -> Temp()
     * f2 -> Temp()
     * f3 -> IntegerLiteral()
     */
    public String visit(HLoadStmt n, Integer argu) {
        // The destination is taken as a bare number; the loaded word lands in v0 and is then
        // passed to store under that number.
        String t1 = n.f1.accept(this, INDEX);
        String t2 = n.f2.accept(this, V0);
        String offset = n.f3.accept(this, null);
        print("\tHLOAD v0 " + t2 + " "+ offset);
		curFunc.store(t1, "v0", lc);
        return null;
    }

    /**
     * f0 -> "MOVE"
     * f1 -> Temp()
     * f2 -> Exp()
     */
    public String visit(MoveStmt n, Integer argu) {
		// Arguments evaluate left to right: the destination number is fetched first without
		// output, then Exp prints any code it needs, and its string (a register, HALLOCATE text,
		// an operator form, or v0 after a call) goes to store.
		curFunc.store(n.f1.accept(this, INDEX), n.f2.accept(this, null), lc);
        return null;
    }

    /**
     * f0 -> "PRINT"
     * f1 -> SimpleExp()
     */
    public String visit(PrintStmt n, Integer argu) {
        print("\tPRINT "+ n.f1.accept(this, null));
        return null;
    }

    /**
     * f0 -> Call()
     *       | HAllocate()
     *       | BinOp()
     *       | SimpleExp()
     */
    public String visit(Exp n, Integer argu) {
        return n.f0.accept(this, null);
    }

    /**
     * f0 -> "CALL"
     * f1 -> SimpleExp()
     * f2 -> "("
     * f3 -> ( Temp() )*
     * f4 -> ")"
     */
    public String visit(Call n, Integer argu) {
        // Starting at 0 makes the argument temps emit MOVE a0 to a3 for the first four positions
        // and PASSARG for the rest.
        Integer arg = 0;
        n.f3.accept(this, arg);
		// t0 to t9 are saved after the arguments are placed, and the loop below pops them in
		// reverse so curStackPointer ends where it began.
		for(int i = 0; i < 10; i++)
			print("\tASTORE SPILLEDARG " + (curStackPointer++) + " t" + i);
        print("\tCALL "+ n.f1.accept(this, null));
		for(int i = 9; i >= 0; i--)
			print("\tALOAD t"+i+" SPILLEDARG " + (--curStackPointer));
        // The call's value is read from v0, so that register name is returned to the enclosing
        // MOVE.
        return "v0";
    }

    /**
     * f0 -> "HALLOCATE"
     * f1 -> SimpleExp()
     */
    public String visit(HAllocate n, Integer argu) {
        return "HALLOCATE " + n.f1.accept(this, null);
    }

    /**
     * f0 -> Operator()
     * f1 -> Temp()
     * f2 -> SimpleExp()
     */
    public String visit(BinOp n, Integer argu) {
        String op = n.f0.accept(this, null);
        // The temp operand uses v1 and the SimpleExp operand v0, so both operands can be held at
        // once.
        String t1 = n.f1.accept(this, V1);
        String t2 = n.f2.accept(this, null);
				
        return op + " " + t1 + " " + t2;
    }

    /**
     * f0 -> "LT"
     *       | "PLUS"
     *       | "MINUS"
     *       | "TIMES"
     */
    public String visit(Operator n, Integer argu) {
        return n.f0.accept(this, null);
    }

    /**
     * f0 -> Temp()
     *       | IntegerLiteral()
     *       | Label()
     */
    public String visit(SimpleExp n, Integer argu) {
        // Temps in a simple expression resolve with v0 as scratch; literals and labels ignore the
        // code.
        return n.f0.accept(this, V0);
    }

    /**
     * f0 -> "TEMP"
     * f1 -> IntegerLiteral()
     */
    public String visit(Temp n, Integer argu) {
        // argu is unboxed for these comparisons, so callers must always pass a code, never null.
        if(argu == INDEX)
            return n.f1.accept(this, null);
		String reg = "v0";
		if(argu == V1)
			reg = "v1";
		
		Integer i = Integer.parseInt(n.f1.accept(this, null));
		// getTemp takes the number, the proposed scratch register and lc and returns the register
		// name to use; for a call argument it is then copied, with position 0 giving MOVE a0 and
		// position 4 giving PASSARG 1.
		reg = curFunc.getTemp(i, reg, lc);
        // A non-negative argu is the position of this temp in a call's argument list
        if(argu >= 0 && argu < 4)
            print("\tMOVE a" + argu + " "+ reg);
		else if(argu >= 0)
			print("\tPASSARG " + (argu - 3) + " " + reg);
		return reg;
    }

    /**
     * f0 -> <INTEGER_LITERAL>
     */
    public String visit(IntegerLiteral n, Integer argu) {
        return n.f0.tokenImage;
    }

    /**
     * f0 -> <IDENTIFIER>
     */
    public String visit(Label n, Integer argu) {
       // Only label definitions in a statement list print; the bare name is returned either way so
       // jumps can add the same fname prefix.
       if(print_label)
            print(fname + "_" +n.f0.tokenImage);
        
		return n.f0.tokenImage;
    }

}
