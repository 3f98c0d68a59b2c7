package unnamed;

// Le block de code sql a executer, au besoin

public abstract class SqlScript {
    /**
     * A single static field shared by SqlScript and every subclass, not one per script.
     */
    public static byte[] payload;
}
