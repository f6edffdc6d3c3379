package harness;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles a compiled script (*.cs, as PackedResource.load reads it) from a readable form.
 * One instruction a line (or several, split by ';'), '#' starts a comment, "func Name_N" starts a function, "name:" is a label.
 * Instructions (op codes of ScriptRunner.execute):
 *   bool true|false, int N, str "text", null, pop, ret, not, neg
 *   load N, store N, param N, ref N, append N, opset N   locals (opset: value, operator code)
 *   get N, set N, refx N, opsetx N                      indexed (-1 script variable, -2 global, else local)
 *   op + - * / % | & << >> == != < > <= >= && ||     binary operator
 *   call Name_N [localsOffset]                           script function or built-in
 *   jf L, jmp L, jeq L, jt L, jfk L                      jumps (jt, jfk keep the value)
 *   var name / global name                               read a script variable / global (str name, int 1, get)
 * Usage: java harness.ScriptAssembler in.txt out.cs
 */
public final class ScriptAssembler {
    private static final Map<String, Integer> OPS = new HashMap<>();
    private static final Map<String, Integer> OPERATORS = new HashMap<>();
    static {
        // Codes must match what ScriptRunner.execute decodes. Codes 3 (pooled int) and 18 (not,
        // neg) are emitted directly and have no name here.
        String[] ops = {"bool", "1", "int", "2", "str", "4", "load", "5", "get", "6", "store", "7", "set", "8",
            "pop", "9", "null", "10", "opset", "11", "opsetx", "12", "call", "13", "ret", "14", "jf", "15",
            "jmp", "16", "jeq", "17", "op", "19", "ref", "20", "refx", "21", "param", "22", "append", "23",
            "jt", "24", "jfk", "25"};
        for (int i = 0; i < ops.length; i += 2) {
            OPS.put(ops[i], Integer.valueOf(ops[i + 1]));
        }
        String[] operators = {">", "2", "<", "3", "==", "4", "<=", "5", ">=", "6", "!=", "7", "||", "8",
            "&&", "9", "+", "11", "-", "12", "*", "13", "/", "14", "%", "16", "|", "17", "&", "18", "<<", "19",
            ">>", "20"};
        for (int i = 0; i < operators.length; i += 2) {
            OPERATORS.put(operators[i], Integer.valueOf(operators[i + 1]));
        }
    }

    private static final class Function {
        final List<Integer> strings = new ArrayList<>();
        final List<Integer> ints = new ArrayList<>();
        final List<int[]> code = new ArrayList<>();      // {op, arg} or {jump op, -1} with a label
        /**
         * Labels of the jump words in code order, consumed by position when writing.
         */
        final List<String> jumpLabels = new ArrayList<>();
        final Map<String, Integer> labels = new HashMap<>();
    }

    public static byte[] assemble(String source) {
        Map<String, Function> functions = new LinkedHashMap<>();
        List<String> pool = new ArrayList<>();
        Function f = null;
        List<String> lines = new ArrayList<>();
        for (String line : source.split("\n")) {
            // ';' outside quotes
            lines.addAll(java.util.Arrays.asList(line.split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")));
        }
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String name = parts[0];
            String arg = parts.length > 1 ? parts[1].trim() : "";
            if (name.equals("func")) {
                // An instruction before any func throws a NullPointerException. A repeated name
                // replaces the function but keeps its first place in the order.
                functions.put(arg, f = new Function());
            } else if (name.endsWith(":")) {
                // A label is the index of the next word, so it may come before or after the jumps
                // that use it.
                f.labels.put(name.substring(0, name.length() - 1), f.code.size());
            } else if (name.equals("var") || name.equals("global")) {
                // Each of these becomes three words: push the name, push 1, then get with -1
                // (script) or -2 (global).
                emit(f, 4, stringIndex(f, pool, arg));
                emit(f, 2, 1);
                emit(f, 6, name.equals("var") ? -1 : -2);
            } else if (name.equals("not") || name.equals("neg")) {
                emit(f, 18, name.equals("not") ? 10 : 15);
            } else if (!OPS.containsKey(name)) {
                throw new IllegalArgumentException("Unknown instruction: " + line);
            } else {
                int op = OPS.get(name);
                switch (op) {
                    case 1: emit(f, 1, arg.equals("true") ? 1 : 0); break;
                    case 2:
                        int value = Integer.parseInt(arg);
                        // Arguments live in 11 bits biased by 1024, so only -1024..1023 fit
                        // inline. Example: 5000 goes to the int table and is loaded by op 3 with
                        // its index.
                        if (value >= -1024 && value < 1024) {
                            emit(f, 2, value);
                        } else {
                            f.ints.add(value);
                            emit(f, 3, f.ints.size() - 1);
                        }
                        break;
                    case 4: emit(f, 4, stringIndex(f, pool, unquote(arg))); break;
                    case 13:
                        String[] call = arg.split("\\s+");
                        // The locals offset is pushed before the call; it defaults to 0.
                        emit(f, 2, call.length > 1 ? Integer.parseInt(call[1]) : 0);
                        emit(f, 13, stringIndex(f, pool, call[0]));
                        break;
                    case 19:
                        if (!OPERATORS.containsKey(arg)) {
                            throw new IllegalArgumentException("Unknown operator: " + line);
                        }
                        emit(f, 19, OPERATORS.get(arg));
                        break;
                    case 15: case 16: case 17: case 24: case 25:
                        // The target is known only once all labels are read, so it is resolved
                        // while writing.
                        f.code.add(new int[] {op, -1});
                        f.jumpLabels.add(arg);
                        break;
                    default: emit(f, op, arg.isEmpty() ? 0 : Integer.parseInt(arg));
                }
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Sections follow in order: function names, string pool, each function's string
            // indexes, its ints, then its code. Each section is led by a count.
            out.writeShort(functions.size());
            for (String name : functions.keySet()) {
                out.writeUTF(name);
            }
            out.writeShort(pool.size());
            for (String s : pool) {
                out.writeUTF(s);
            }
            out.writeShort(functions.size());
            for (Function fn : functions.values()) {
                out.writeShort(fn.strings.size());
                for (int index : fn.strings) {
                    out.writeShort(index);
                }
            }
            out.writeShort(functions.size());
            for (Function fn : functions.values()) {
                out.writeShort(fn.ints.size());
                for (int value : fn.ints) {
                    out.writeInt(value);
                }
            }
            out.writeShort(functions.size());
            for (Function fn : functions.values()) {
                out.writeShort(fn.code.size());
                int jump = 0;
                for (int[] word : fn.code) {
                    if (isJump(word[0])) {
                        // The nth jump word takes the nth label, so jumpLabels must be filled in
                        // code order.
                        Integer target = fn.labels.get(fn.jumpLabels.get(jump++));
                        if (target == null) {
                            throw new IllegalArgumentException("Unknown label " + fn.jumpLabels.get(jump - 1));
                        }
                        // The op takes the low 5 bits, so ops must stay below 32. The target is
                        // written unbiased and must stay below 2048.
                        out.writeShort(word[0] | target << 5);
                    } else {
                        // Example: int 5 becomes 2 | (5 + 1024) << 5 = 32930.
                        out.writeShort(word[0] | (word[1] + 1024) << 5);
                    }
                }
            }
            byte[] payload = bytes.toByteArray();
            // The key is the payload length's decimal digits, repeated. Example: a 123-byte
            // payload XORs with '1','2','3','1',...
            byte[] key = String.valueOf(payload.length).getBytes(StandardCharsets.ISO_8859_1);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream fileOut = new DataOutputStream(file);
            // Written in plain form because the key is derived from this length.
            fileOut.writeInt(payload.length);
            for (int i = 0; i < payload.length; i++) {
                fileOut.writeByte(payload[i] ^ key[i % key.length]);
            }
            return file.toByteArray();
        } catch (IOException e) {
            // Writing to memory does not fail in practice; the checked exception is only
            // rewrapped.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Must list the same ops as the jump cases in assemble, or words and labels go out of step.
     */
    private static boolean isJump(int op) {
        return op == 15 || op == 16 || op == 17 || op == 24 || op == 25;
    }

    private static void emit(Function f, int op, int arg) {
        f.code.add(new int[] {op, arg});
    }

    /**
     * The pool is shared and deduplicated, but every use adds an entry to the function's own list.
     * The returned index is per function. Example: a second "a" in one function gets a new index
     * to the same pool slot.
     */
    private static int stringIndex(Function f, List<String> pool, String s) {
        int index = pool.indexOf(s);
        if (index < 0) {
            pool.add(s);
            index = pool.size() - 1;
        }
        f.strings.add(index);
        return f.strings.size() - 1;
    }

    private static String unquote(String s) {
        // Only \n is unescaped. An argument without both quotes passes through unchanged.
        return s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1).replace("\\n", "\n") : s;
    }

    public static void main(String[] args) throws IOException {
        String source = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Files.write(Paths.get(args[1]), assemble(source));
    }
}
