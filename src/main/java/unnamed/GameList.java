package unnamed;

/** The ids of the featured games, shown as banners above the menu; filled by GameCatalog. */
public final class GameList {

    public static String[] entries;
}
