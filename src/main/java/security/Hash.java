/*
 * Hashes a fixed password with BCrypt and a fresh salt, prints the hash, then prints whether a
 * different fixed string matches that hash.
 */
package security;

import java.io.UnsupportedEncodingException;

import org.mindrot.jbcrypt.BCrypt;

public class Hash {
    
    public static void main(String[] args) throws UnsupportedEncodingException{
    String originalPassword = "password";
    String generatedSecuredPasswordHash = BCrypt.hashpw(originalPassword, BCrypt.gensalt());
    System.out.println(generatedSecuredPasswordHash);

    boolean matched = BCrypt.checkpw("batata", generatedSecuredPasswordHash);
    System.out.println(matched);
}
}
