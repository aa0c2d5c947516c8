/*
 * Prints a bcrypt hash of a fixed password; the random salt changes the output on each run.
 */
import org.mindrot.jbcrypt.BCrypt;

public class teste
{
    public static void main(String args[])
    {
        System.out.println(BCrypt.hashpw("teste2", BCrypt.gensalt()));
    }
}
