package com.dralatec.traceback.attribution;

/** This class contains encoded strings. */
public final class StringTable {

    private static char[] encodedChars;
    private static long xorKey;

    private final static String decode(int len, int offset, char key) {
        final char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ (i * xorKey) ^ key);
        }
        return new String(chars);
    }

    private static void initTables() {
        xorKey = -2300970592692182519L;
        encodedChars = new char[] {};
    }

    static {
        initTables();
    }

    public static String stringConst01 = decode(47, 0, '\u06ba').intern();
    public static String stringConst02 = decode(48, 47, '\u0000').intern();
    public static String stringConst03 = decode(48, 95, '\u0000').intern();
    public static String stringConst04 = decode(48, 143, '\u0d14').intern();
    public static String stringConst05 = decode(48, 191, '\u1fb4').intern();
    public static String stringConst06 = decode(50, 239, '\u0000').intern();
    public static String stringConst07 = decode(58, 289, '\u0000').intern();
    public static String stringConst08 = decode(54, 347, '\u2167').intern();
    public static String stringConst09 = decode(59, 401, '\uab9c').intern();
    public static String stringConst10 = decode(43, 460, '\u0000').intern();
    public static String stringConst11 = decode(52, 503, '\u0000').intern();
    public static String stringConst12 = decode(51, 555, '\u4d91').intern();
    public static String stringConst13 = decode(48, 606, '\ubc8e').intern();
    public static String stringConst14 = decode(48, 654, '\u0000').intern();
    public static String stringConst15 = decode(49, 702, '\u3265').intern();
    public static String stringConst16 = decode(52, 751, '\u0000').intern();
    public static String stringConst17 = decode(48, 803, '\u8b59').intern();
    public static String stringConst18 = decode(8, 851, '\u40d0').intern();
    public static String stringConst19 = decode(10, 859, '\u7cc3').intern();
    public static String stringConst20 = decode(8, 869, '\u6579').intern();
    public static String stringConst21 = decode(11, 877, '\ud509').intern();
    public static String stringConst22 = decode(4, 888, '\u0000').intern();
    public static String stringConst23 = decode(4, 892, '\uea30').intern();
    public static String stringConst24 = decode(4, 896, '\u0000').intern();
    public static String stringConst25 = decode(2, 900, '\u0000').intern();
    public static String stringConst26 = decode(3, 902, '\u0000').intern();
    public static String stringConst27 = decode(13, 905, '\ubf31').intern();
    public static String stringConst28 = decode(13, 918, '\ue186').intern();
    public static String stringConst29 = decode(9, 931, '\uddde').intern();
    public static String stringConst30 = decode(8, 940, '\u88ff').intern();
    public static String stringConst31 = decode(7, 948, '\u5603').intern();
    public static String stringConst32 = decode(8, 955, '\u6f55').intern();
    public static String stringConst33 = decode(6, 963, '\ud48d').intern();
    public static String stringConst34 = decode(6, 969, '\u429a').intern();
    public static String stringConst35 = decode(6, 975, '\u0000').intern();
    public static String stringConst36 = decode(6, 981, '\u0000').intern();
    public static String stringConst37 = decode(14, 987, '\u0000').intern();
    public static String stringConst38 = decode(14, 1001, '\u2c0b').intern();
    public static String stringConst39 = decode(11, 1015, '\u0000').intern();
    public static String stringConst40 = decode(2, 1026, '\u0000').intern();
    public static String stringConst41 = decode(6, 1028, '\ue015').intern();
    public static String stringConst42 = decode(6, 1034, '\u0000').intern();
    public static String stringConst43 = decode(8, 1040, '\u0000').intern();
    public static String stringConst44 = decode(6, 1048, '\u0000').intern();
    public static String stringConst45 = decode(6, 1054, '\u0000').intern();
    public static String stringConst46 = decode(5, 1060, '\u0fb1').intern();
    public static String stringConst47 = decode(5, 1065, '\u4f52').intern();
    public static String stringConst48 = decode(5, 1070, '\u0000').intern();
    public static String stringConst49 = decode(5, 1075, '\u0cc0').intern();
    public static String stringConst50 = decode(9, 1080, '\u0000').intern();
    public static String stringConst51 = decode(7, 1089, '\u5881').intern();
    public static String stringConst52 = decode(6, 1096, '\u0000').intern();
    public static String stringConst53 = decode(4, 1102, '\u1b3e').intern();
    public static String stringConst54 = decode(4, 1106, '\u7068').intern();
    public static String stringConst55 = decode(10, 1110, '\u0000').intern();
    public static String stringConst56 = decode(23, 1120, '\u7801').intern();
    public static String stringConst57 = decode(17, 1143, '\u0000').intern();
    public static String stringConst58 = decode(23, 1160, '\ua6bb').intern();
    public static String stringConst59 = decode(14, 1183, '\ue8d5').intern();
    public static String stringConst60 = decode(15, 1197, '\u0000').intern();
    public static String stringConst61 = decode(17, 1212, '\u1208').intern();
    public static String stringConst62 = decode(16, 1229, '\ucd45').intern();
    public static String stringConst63 = decode(14, 1245, '\u0000').intern();
    public static String stringConst64 = decode(16, 1272, '\u6a91').intern();
    public static String stringConst65 = decode(14, 1288, '\ufda9').intern();
    public static String stringConst66 = decode(16, 1302, '\ua441').intern();
    public static String stringConst67 = decode(16, 1318, '\u095b').intern();
    public static String stringConst68 = decode(18, 1370, '\u1f9b').intern();
    public static String stringConst69 = decode(18, 1388, '\u0000').intern();
    public static String stringConst70 = decode(20, 1406, '\u0000').intern();
    public static String stringConst71 = decode(22, 1426, '\u0000').intern();
    public static String stringConst72 = decode(20, 1448, '\uf143').intern();
    public static String stringConst73 = decode(19, 1468, '\u0000').intern();

}
