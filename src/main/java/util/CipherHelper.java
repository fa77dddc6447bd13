package util;

/**
 * Not a decoder: the app hides its server address in an encrypted constant, and this decrypts
 * nothing. It returns the address set in the System property "backend.url" (by default
 * http://localhost:8080, where the backend stand-in in stubs/ listens), whatever it is given.
 */
public class CipherHelper {
    /**
     * Both arguments are ignored. Setting backend.url before a store is built points the app at
     * another address.
     */
    public static String decrypt(String key, String data) {
        return System.getProperty("backend.url", "http://localhost:8080");
    }
}
