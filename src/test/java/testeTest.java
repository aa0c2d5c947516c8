/*
 * Runs the main methods of teste and security.Hash with standard output captured and checks that
 * they print bcrypt hashes of the expected passwords.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

import security.Hash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class testeTest {

    /**
     * Swaps System.out for an in-memory stream while programa runs and restores it in finally even
     * if it throws; output is trimmed and split on any line break.
     */
    private static String[] saida(Runnable programa) {
        PrintStream antes = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida));
        try {
            programa.run();
        } finally {
            System.setOut(antes);
        }
        return saida.toString().trim().split("\\R");
    }

    @Test
    public void testeEHashImprimemHashesBcrypt() {
        String[] doTeste = saida(() -> teste.main(new String[0]));
        assertTrue(BCrypt.checkpw("teste2", doTeste[0]));

        String[] hash = saida(() -> {
            try {
                Hash.main(new String[0]);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(BCrypt.checkpw("password", hash[0]));
        // Hash must print exactly two lines: the hash, then false.
        assertArrayEquals(new String[] {hash[0], "false"}, hash);
    }
}
