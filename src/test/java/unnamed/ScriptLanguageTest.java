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

    @Test
    public void valuesAndControlFlow() throws Exception {
        // Operator 11 adds in place and 13 multiplies in place: local 0 becomes 5 + 7 = 12 and G
        // becomes 3 * 2 = 6. For the next line, 17 % 5 = 2, 2 << 3 = 16, and 16 | 1 = 17.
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
              int 1; int 11; opset 2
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
        // null acts as 0 in null + 4, but 2 < null is false. Adding a number to false
        // concatenates, giving "false-9". Writing index 2 of arr fills the earlier slots with
        // jsnull, and Inc through refx raises that element from 8 to 9.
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
            [jsnull,jsnull,9]""", Phone.lines(printed));
    }

    /**
     * Runs Main_0 until a ScriptException is printed and returns only that line.
     */
    private static String failure(String main) throws Exception {
        String printed = Phone.run("func Main_0\n" + main, "ScriptException:");
        return printed.substring(printed.indexOf("ScriptException:")).split("\n")[0];
    }

    @Test
    public void invalidOperationsRaiseScriptException() throws Exception {
        assertEquals("ScriptException: Invalid operation: string - number", failure("str a; int 1; op -; pop"));
        assertEquals("ScriptException: Condition not boolean", failure("int 1; jf x; x:"));
        // Reading field y of p fails because no struct is bound to p.
        assertEquals("ScriptException: No yet bind struct :y", failure("str p; int 0; int 2; int 1; set -1; str p; str y; int 2; get -1"));
        // Twenty nested calls of Rec_1 overflow the function stack.
        assertEquals("ScriptException: Function stack overflow",
            failure("int 20; call Rec_1 4; pop\nfunc Rec_1\n param 0; load 0; int 1; op -; call Rec_1 1; ret"));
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
        // Insert(1, 9) puts 9 at index 1. After the removals only 1 is left, so with 5 appended,
        // first + last + length is 1 + 5 + 2 = 8. Setting index 3 pads the earlier slots with
        // jsnull. Struct fields print in declaration order x, y, whatever order they were set in,
        // and GetStruct of an unbound array gives none.
        assertEquals("""
            [0,9,1,2]
            9
            0
            2
            8
            [jsnull,jsnull,jsnull,7]
            [3,5]
            5
            Pointnone""", Phone.lines(printed));
    }

    @Test
    public void stringsAndConversions() throws Exception {
        String printed = Phone.run("""
            func Main_0
              int 42; call ToString_1; call TypeOf_1; call P_1 4; pop
              str "-17"; call ToNumber_1; int 1; op +; call P_1 4; pop
              null; call TypeOf_1; str " "; op +; int 1; call TypeOf_1; op +; str " "; op +
              null; store 0; ref 0; int 1; call AppendLast_2; pop; load 0; call TypeOf_1; op +
              str " "; op +; bool true; call TypeOf_1; op +; call P_1 4; pop
              str Program; int 1; int 4; call substr_3; call P_1 4; pop
              str "a,b,,c"; str ","; call split_2; store 1; load 1; call Length_1; call P_1 4; pop
              str "1"; int 1; int 1; get 1; op +; call P_1 4; pop
              str "a-b-c"; str "-"; str "+"; call replace_3; call P_1 4; pop
              str hello; call Length_1; call P_1 4; pop
              str "ab中"; call stringWidth_1; call P_1 4; pop
              str end; call P_1 4; pop
            """ + PRINT, ":end");
        // substr(1, 4) of Program is "rog" because the end is exclusive. split keeps the empty
        // piece between the two commas, giving 4, and element 1 is b.
        assertEquals("""
            string
            -16
            null number arrays boolean
            rog
            4
            1b
            a+b+c
            5
            24""", Phone.lines(printed));
    }

    @Test
    public void modules() throws Exception {
        Phone.start(java.util.Map.of("start.cs", """
            func Main_0
              str "/patch.cs"; store 0; str "/lib.cs"; int 1; load 0; set -2
              str "/lib.cs"; call IncludeScript_1; pop
              str Hello_0; call ExistFunction_1; call P_1 4; pop
              call Hello_0 4; pop; call Bye_0 4; pop
              str "/lib.cs"; call ExcludeScript_1; pop
              str Bye_0; call ExistFunction_1; call P_1 4; pop
              str "/second.cs"; call setScript_1; pop
            """ + PRINT, "lib.cs", """
            func Hello_0
              str "lib hello"; call P_1 4; null; ret
            func Bye_0
              str "lib bye"; call P_1 4; null; ret
            """, "patch.cs", """
            func Hello_0
              str "patched hello"; call P_1 4; null; ret
            """, "second.cs", """
            func Main_0
              str second; call P_1 4; pop
              str "/third.cs"; call changeScript_1; pop
            """ + PRINT, "third.cs", """
            func Main_0
              str third; call P_1 4; pop; str end; call P_1 4; pop
            """ + PRINT));
        // The global named "/lib.cs" holds "/patch.cs", so IncludeScript takes Hello_0 from the
        // patch while Bye_0 still comes from lib.cs. After ExcludeScript, Bye_0 no longer exists.
        // setScript and changeScript each replace the running script.
        assertEquals("""
            true
            patched hello
            lib bye
            false
            second
            third""", Phone.lines(Phone.waitFor(":end")));
    }

    @Test
    public void threadsAndWaits() throws Exception {
        String printed = Phone.run("""
            func Construct_0
              str construct; call P_1 4; pop
            func Destroy_0
              str destroy; call P_1 4; pop
            func Main_0
              str Worker; str A; call DaemonThread_2; store 0
              call WaitFrame_0; pop
              load 0; call SuspendThread_1; pop; str "main paused A"; call P_1 4; pop
              call WaitFrame_0; pop
              load 0; call ResumeThread_1; pop; str "main resumed A"; call P_1 4; pop
              call Spawner_0 4; pop
              str "main after spawner"; call P_1 4; pop
              call SuspendThread_0; pop; call WaitFrame_0; pop; call ResumeThread_0; pop
              str "main stops A"; call P_1 4; pop
              load 0; call StopThread_1; pop
              call State_0; call P_1 4; pop
              int 8; int 12; int 24; call NextThreadEnvironment_3; pop
              str Deep; call DaemonThread_1; pop
              int 150; call WaitTime_1; pop
              call canControl_0; call P_1 4; pop
              int 3; call WaitFrame_1; pop
              call canControl_0; call P_1 4; pop
              str end; call P_1 4; pop
            func Spawner_0
              str Worker; str B; call FuncThread_2; pop
              int 2; call WaitFrame_1; pop
              null; ret
            func Worker_1
              param 0
            again:
              load 0; call P_1 4; pop; call WaitFrame_0; pop; jmp again
            func Deep_0
              call GetControl_0; pop
              int 7; call Rec_1 4; pop
              str "deep control "; call canControl_0; op +; call P_1 4; pop
              int 4; call WaitFrame_1; pop
              call PutControl_0; pop
            func Rec_1
              param 0; load 0; int 0; op >; jf bottom; load 0; int 1; op -; call Rec_1 1; ret
            bottom:
              null; ret
            """ + PRINT, ":destroy");
        // B prints once in each of the two frames Spawner waits, and A stops after StopThread.
        // While Deep holds control after GetControl, Main's canControl gives false; once Deep puts
        // control back, it gives true.
        assertEquals("""
            construct
            A
            main paused A
            main resumed A
            B
            A
            B
            main after spawner
            main stops A
            2,12,0
            deep control true
            false
            true""", Phone.lines(printed));
        // Destroy_0 runs only after Main_0 has printed end.
        assertTrue(printed, printed.matches("(?s).*:end\\n\\d+:destroy\\n.*"));
    }

    @Test
    public void aConstructorMayWaitAndItsThreadsEndWithItsScript() throws Exception {
        String printed = Phone.run("""
            func Construct_0
              str Worker; str C; call DaemonThread_2; pop; call WaitFrame_0; pop
              str constructed; call P_1 4; pop
            func Main_0
              int 3; call WaitFrame_1; pop; str end; call P_1 4; pop
            func Worker_1
              param 0
            again:
              load 0; call P_1 4; pop; call WaitFrame_0; pop; jmp again
            """ + PRINT, ":end");
        // Even though the constructor waits a frame after starting the worker, constructed prints
        // before the first C.
        assertTrue(printed, Phone.lines(printed).startsWith("constructed\nC\n"));
        Thread.sleep(300);
        printed = Phone.printed();
        // No C may follow end, because the worker started in Construct_0 ends with its script.
        assertTrue(printed, !printed.substring(printed.indexOf(":end")).contains(":C\n"));
    }

    @Test
    public void jumpIfEqualComparesTypeAndValue() throws Exception {
        String printed = Phone.run("""
            func Main_0
              int 1; bool true; call Same_2 4; call P_1 4; pop
              int 1; str "1"; call Same_2 4; call P_1 4; pop
              str a; str a; call Same_2 4; call P_1 4; pop
              null; null; call Same_2 4; call P_1 4; pop
              int 3; int 3; call Same_2 4; call P_1 4; pop
              str end; call P_1 4; pop
            func Same_2
              param 1; param 0; load 0; load 1; jeq same; pop; bool false; ret
            same:
              bool true; ret
            """ + PRINT, ":end");
        // jeq jumps only when type and value both match: 1 differs from true and from "1", while
        // null equals null.
        assertEquals("false\nfalse\ntrue\ntrue\ntrue", Phone.lines(printed));
    }

    @Test
    public void templateCacheKeepsScriptsInUseWhenMemoryIsFreed() throws Exception {
        Phone.start(java.util.Map.of("start.cs", """
            func Main_0
              str "/lib.cs"; call IncludeScript_1; pop
              str "/other.cs"; call IncludeScript_1; pop
              str "/other.cs"; call ExcludeScript_1; pop
              call freeMemory_0; pop
              call Lib_0 4; pop
              str "/lib.cs"; call ExcludeScript_1; pop
              str Lib_0; call ExistFunction_1; call P_1 4; pop
              str "/other.cs"; call IncludeScript_1; pop
              call Other_0 4; pop
              str end; call P_1 4; pop
            """ + PRINT, "lib.cs", "func Lib_0\n str lib; call P_1 4; null; ret",
            "other.cs", "func Other_0\n str other; call P_1 4; null; ret"));
        // Lib_0 still runs after freeMemory while lib.cs stays included. other.cs, excluded before
        // the free, loads again when it is included later.
        assertEquals("lib\nfalse\nother", Phone.lines(Phone.waitFor(":end")));
    }
}
