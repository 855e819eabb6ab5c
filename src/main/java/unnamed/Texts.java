package unnamed;

/** The soft-key labels of the current language; filled by GameCatalog. */
public final class Texts {

    public static String selectLabel;
    public static String backLabel;
}
