package ro.priveto.kb;

/** Resursele modulului de tastatura. */
public final class R {
    private R() {}  // nu se instantiaza, e doar pentru „lista” de resurse

    /** Clasa de string-uri. */
    public static final class string {
        public static int priveto_bubble_desc = 0x7f110139;
        private string() {}
    }

    /** Clasa de xml-uri. */
    public static final class xml {
        public static int priveto_bubble = 0x7f140007;
        public static int priveto_method = 0x7f140008;
        private xml() {}
    }
}
