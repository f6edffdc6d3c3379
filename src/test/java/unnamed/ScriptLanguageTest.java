package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.Phone;

public class ScriptLanguageTest {
    // P_1 prints its argument; scripts end by printing "end"
    private static final String PRINT = """
        func P_1
          param 0; load 0; call outMessage_1; pop; null; ret
        """;

    private static String lines(String printed) {
        return printed.replaceAll("(?m)^\\d+:", "").replaceAll("(?s)\\nend\\n.*", "");
    }

    @Test
    public void valuesAndControlFlow() throws Exception {
        String printed = Phone.run("""
            func Main_0
              # locals, script variables and globals, compound assignment
              int 5; store 0
              str v; int 1; int 7; set -1
              str G; int 1; int 3; set -2
              var v; int 11; opset 0
              str G; int 1; int 2; int 13; opsetx -2
              str "a="; load 0; op +; str " G="; op +; global G; op +; call P_1 4; pop
              # operators
              int 17; int 5; op %; int 3; op <<; int 1; op |; call P_1 4; pop
              int 3; int 4; op <; bool false; op ||; call P_1 4; pop
              str "x"; str "x"; op ==; null; null; op ==; op &&; call P_1 4; pop
              int 1; str "1"; op !=; call P_1 4; pop
              null; int 4; op +; call P_1 4; pop
              int 2; null; op <; call P_1 4; pop
              bool true; not; int 9; neg; op +; call P_1 4; pop
              # a loop: sum of 1..10 in local 1
              int 0; store 1; int 1; store 2
            loop:
              load 2; int 10; op <=; jf done
              load 2; int 11; opset 1
              load 2; int 1; int 11; opset 2
              jmp loop
            done:
              load 1; call P_1 4; pop
              # a script function with parameters and a return value
              int 6; int 7; call Mul_2 4; call P_1 4; pop
              # references to a local and to an element
              ref 0; call Inc_1 4; pop; load 0; call P_1 4; pop
              str arr; int 2; int 2; int 8; set -1
              str arr; int 2; int 2; refx -1; call Inc_1 4; pop
              var arr; call P_1 4; pop
              str end; call P_1 4; pop
            func Mul_2
              param 1; param 0; load 0; load 1; op *; ret
            func Inc_1
              param 0; load 0; int 1; op +; store 0; null; ret
            """ + PRINT, ":end");
        assertEquals("""
            a=12 G=6
            17
            true
            true
            true
            4
            false
            false-9
            55
            42
            13
            [jsnull,jsnull,9]""", lines(printed));
    }

    private static String failure(String main) throws Exception {
        String printed = Phone.run("func Main_0\n" + main, "ScriptException:");
        return printed.substring(printed.indexOf("ScriptException:")).split("\n")[0];
    }

    @Test
    public void invalidOperationsRaiseScriptException() throws Exception {
        assertEquals("ScriptException: Invalid operation: string - number", failure("str a; int 1; op -; pop"));
        assertEquals("ScriptException: Condition not boolean", failure("int 1; jf x; x:"));
        assertEquals("ScriptException: No yet bind struct :y", failure("str p; int 0; int 2; int 1; set -1; str p; str y; int 2; get -1"));
    }

    @Test
    public void arraysAndStructs() throws Exception {
        String printed = Phone.run("""
            func Main_0
              null; store 0
              ref 0; int 1; call AppendLast_2; pop
              ref 0; int 2; call AppendLast_2; pop
              ref 0; int 0; call AppendFirst_2; pop
              ref 0; int 1; int 9; call Insert_3; pop
              load 0; call P_1 4; pop
              ref 0; int 1; call Remove_2; call P_1 4; pop
              ref 0; call RemoveFirst_1; call P_1 4; pop
              ref 0; call RemoveLast_1; call P_1 4; pop
              ref 0; int 5; call AppendLast_2; pop
              load 0; call GetFirst_1; load 0; call GetLast_1; op +; load 0; call Length_1; op +; call P_1 4; pop
              ref 0; call RemoveAll_1; pop
              int 3; int 1; int 7; set 0
              load 0; call P_1 4; pop
              # structs: fields by name through the bound struct
              str Point; str "x, y"; call DefineStruct_2; pop
              str p; int 1; call BindStruct_2; pop
              ref 1; str Point; call BindStruct_2; pop
              str p; int 1; refx -1; str Point; call BindStruct_2; pop
              str p; str y; int 2; int 5; set -1
              str p; str x; int 2; int 3; set -1
              var p; call P_1 4; pop
              str p; str y; int 2; get -1; call P_1 4; pop
              var p; call GetStruct_1; load 0; call GetStruct_1; op +; call P_1 4; pop
              str end; call P_1 4; pop
            """ + PRINT, ":end");
        assertEquals("""
            [0,9,1,2]
            9
            0
            2
            8
            [jsnull,jsnull,jsnull,7]
            [3,5]
            5
            Pointnone""", lines(printed));
    }
}
