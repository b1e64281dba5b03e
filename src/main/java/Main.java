/*
 * Translates Spiglet on standard input to Kanga in two passes: one stores registers and stack
 * slots in the printer's symbol table, the second prints. A syntax error exits with status 1.
 */
import syntaxtree.Goal;
import visitor.GJDepthFirst;
import visitor.SymbolTableVisitor;

/** Reads Spiglet on standard input and prints it as Kanga on standard output. */
public class Main {
    public static void main(String[] args) {
        Goal root;
        try {
            root = new SpigletParser(System.in).Goal();
        } catch (ParseException | TokenMgrError e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // Never reached, but lets the compiler treat root as definitely assigned below.
            return;
        }
        GJDepthFirst<String, Integer> printer = new GJDepthFirst<>();
        // Order matters: the printer's st must hold every procedure's allocation before the
        // printer walks the tree.
        root.accept(new SymbolTableVisitor(printer.st));
        root.accept(printer, null);
    }
}
