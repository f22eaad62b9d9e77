/*
 * Stand-in for the fake-data generator that com.fenvotor.Main calls under obfuscated names:
 * random player names, IPv4 addresses, avatar file names and locations.
 */
package c2;

import java.util.Random;

public class a_2 {

    private static final Random RANDOM = new Random();

    private static final String[] FIRST_NAMES = {"Ada", "Ben", "Chloe", "Dan", "Emma", "Finn", "Grace", "Hugo"};
    private static final String[] LAST_NAMES = {"Moss", "Reed", "Hale", "Stone", "Fox", "Lane", "Wells", "Park"};
    private static final String[] COUNTRIES = {"Japan", "Brazil", "Canada", "France", "Kenya", "India", "Norway", "Chile"};

    private static String pick(String[] values) {
        return values[RANDOM.nextInt(values.length)];
    }

    /** Addresses. */
    public static Address a() {
        return new Address();
    }

    /** Internet data. */
    public static Internet b() {
        return new Internet();
    }

    /** Names. */
    public static Name c() {
        return new Name();
    }

    public static class Address {
        public Country h() {
            return new Country();
        }
    }

    public static class Country {
        /** A country name. */
        public String b() {
            return pick(COUNTRIES);
        }
    }

    public static class Internet {
        /** A random IPv4 address. */
        public String g() {
            return (1 + RANDOM.nextInt(223)) + "." + RANDOM.nextInt(256) + "." + RANDOM.nextInt(256) + "." + (1 + RANDOM.nextInt(254));
        }

        /** A random avatar file name with the given extension. */
        public String h(String ext) {
            return "avatar_" + Integer.toHexString(RANDOM.nextInt()) + "." + ext;
        }
    }

    public static class Name {
        /** A full name. */
        public String k() {
            return pick(FIRST_NAMES) + " " + pick(LAST_NAMES);
        }
    }
}
