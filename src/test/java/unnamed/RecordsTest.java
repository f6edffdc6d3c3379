package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import harness.Phone;

public class RecordsTest {
    /**
     * Runs after every test and sets home back to null, so the temporary folder the SMS test uses
     * does not carry into later tests.
     */
    @After
    public void savesInMemory() {
        Phone.home = null;
    }

    @Test
    public void saveRecords() throws Exception {
        // Changing s after the save and then loading brings "text" back, so loadRecord replaces
        // unsaved changes. z holds null and adds nothing to the joined line, which leaves two
        // spaces before the array.
        String printed = Phone.run("""
            func Main_0
              str save1; call selectRecord_1; call outMessage_1; pop
              str b; bool true; call setData_2; pop; str n; int -42; call setData_2; pop
              str s; str "text"; call setData_2; pop; str z; null; call setData_2; pop
              null; store 1; ref 1; int 1; call AppendLast_2; pop; null; store 2
              ref 2; int 2; call AppendLast_2; pop; ref 2; str x; call AppendLast_2; pop
              ref 1; load 2; call AppendLast_2; pop; ref 1; null; call AppendLast_2; pop
              str a; load 1; call setData_2; pop
              call saveRecord_0; call outMessage_1; pop
              str s; str "changed"; call setData_2; pop
              call loadRecord_0; call outMessage_1; pop
              str b; call getData_1; str " "; op +; str n; call getData_1; op +; str " "; op +
              str s; call getData_1; op +; str " "; op +; str z; call getData_1; op +; str " "; op +
              str a; call getData_1; op +; call outMessage_1; pop
              str n; call delData_1; pop; str n; call getData_1; call outMessage_1; pop
              str save1; call selectRecord_1; call outMessage_1; pop
              call deleteRecord_0; pop; str save1; call selectRecord_1; call outMessage_1; pop
              str b; call getData_1; call outMessage_1; pop
              str end; call outMessage_1; pop
            """, ":end");
        // save1 is absent at first, present after the save, and absent again after deleteRecord.
        // Reading any key after that gives jsnull.
        assertEquals("""
            false
            true
            true
            true -42 text  [1,[2,x],jsnull]
            jsnull
            true
            false
            jsnull""", Phone.lines(printed));
        // A fresh run that reads data before any selectRecord must fail with this message.
        printed = Phone.run("func Main_0\n str n; call getData_1; pop", "ScriptException:");
        assertTrue(printed, printed.contains("ScriptException: Haven't select data"));
    }

    private static final String SMS = """
        func Main_0
          int 1; call sms_GetPrice_1; str " "; op +; int 2; int 3; call sms_Prepay_2; op +; str " "; op +
          call sms_IsLimit_0; op +; call outMessage_1; pop
        loop:
          call sms_Pay_0; str " "; op +; call sms_IsLimit_0; op +; call outMessage_1; pop
          int 40; call WaitFrame_1; pop; jmp loop
        """;

    @Test
    public void smsPaymentThroughTheStandIn() throws Exception {
        Phone.home = Files.createTempDirectory("home").toString();
        String printed = Phone.run(SMS, ":false false");
        // GetPrice(1) prints 4, then comes the text returned by Prepay(2,3), then IsLimit false.
        assertTrue(printed, printed.contains(":4 仅需6元 false\n"));
        assertTrue(printed, printed.contains("PayPlatform stand-in: 01,03,01,60 unpaid"));
        // paid, as only a test can make the stand-in answer: 6 spent each time, the limit is 30
        Phone.send("paid");
        Phone.waitFor(":true false\n");
        // a new start reads what was spent from its RMS record: four more reach the limit
        Phone.start(Map.of("start.cs", SMS));
        Phone.waitFor(":false false");
        Phone.send("paid");
        printed = Phone.waitFor(":true true\n");
        // Six from the first start plus four times six after the restart makes 30. The fourth paid
        // line after the restart is therefore the first that also reports the limit.
        assertEquals(printed, 4, printed.split(":true ").length - 1);
    }

    @Test
    public void startFailsPlainlyWithoutTheTariffOrTheGame() throws Exception {
        String jad = new String(Files.readAllBytes(new java.io.File("Program.jad").toPath()), "UTF-8");
        for (String property : new String[] {"tariff", "game"}) {
            // The multiline pattern drops the whole property line together with its newline and
            // leaves the rest of the JAD unchanged.
            Phone.start(Map.of("Program.jad", jad.replaceAll("(?m)^" + property + ":.*\n", "").getBytes("UTF-8")));
            String printed = Phone.waitFor("SMSLib.init");
            // Either missing property makes the SMS library's init throw NullPointerException
            // instead of starting.
            assertTrue(printed, printed.contains("NullPointerException") && printed.contains("at com.zenravio.lib.SMSLib.init"));
        }
    }

    @Test
    public void itemTables() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(100);
        out.writeShort(2);
        out.writeUTF("sword");
        out.writeUTF("shield");
        // column groups: a string and a short, then bytes
        for (int value : new int[] {2, 2, 0, 2, 1, 3, 4, 1, 0, 2, 10}) {
            out.writeShort(value);
        }
        // Item 1 reads back as [[sword,10],[7,8]] and item 2 carries the byte 9.
        byte[] rows = {0, 4, 0, 2, 0, 0, 0, 10, 7, 8, 0, 4, 0, 1, 0, 1, 0, 20, 9};
        out.writeShort(rows.length);
        out.write(rows);
        String printed = Phone.run("""
            func Main_0
              int 0; str "/items.dat"; call loadTable_2; pop
              int 0; int 1; ref 1; bool true; call getItem_4; pop; load 1; call outMessage_1; pop
              null; store 2; ref 2; int 1; call AppendLast_2; pop
              int 0; int 2; ref 1; ref 2; bool false; call getItem_5; pop; load 1; call outMessage_1; pop
              int 0; int 99; ref 1; bool true; call getItem_4; pop
            """, "Don't load item", Map.of("items.dat", bytes.toByteArray()));
        // Each printed line starts with a number and a colon. With the column list [1], only the
        // byte group of item 2 comes back. The unknown id 99 is reported as table 0, id 99.
        assertTrue(printed, printed.matches("(?s)\\d+:\\[\\[sword,10],\\[7,8]]\n\\d+:\\[\\[9]]\n.*Don't load item 0:99.*"));
    }
}
