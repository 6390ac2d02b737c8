import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsToTheSplash() {
        Emu.start();
        assertTrue(Emu.waitState(23, 5000));
    }
}
