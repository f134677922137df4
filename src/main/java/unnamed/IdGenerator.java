/*
 * Hands out ints counting up from zero, one per call, under a class-wide lock.
 */
package unnamed;

public class IdGenerator {

    private static int counter = 0;
    
    public static synchronized int nextId() {
        return counter++;
    }
    
}
