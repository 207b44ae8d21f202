package app.tls;

public class CryptoUtils {


    public static final String TAG = StringTable2.get(529, 9, 17);
    
    // 将给定名称映射为对应的描述字符串；无匹配时原样返回
    public static String describeCode(String code) {
        // Matching uses String.equals, so it is exact and case-sensitive. A null code throws
        // NullPointerException here, before any entry is checked.
        boolean match0 = code.equals(AlgorithmNames.ALG_A);
        if (match0) return StringTable2.get(2673, 7, 20);
        
        boolean match1 = code.equals(AlgorithmNames.ALG_B);
        if (match1) return StringTable2.get(2680, 11, 105);
        
        boolean match2 = code.equals(AlgorithmNames.ALG_C);
        if (match2) return StringTable2.get(2691, 14, 27);
        
        boolean match3 = code.equals(AlgorithmNames.ALG_D);
        if (match3) return StringTable2.get(2705, 7, 16);
        
        boolean match4 = code.equals(AlgorithmNames.ALG_E);
        if (match4) return StringTable2.get(2712, 10, 89);
        
        boolean match5 = code.equals(AlgorithmNames.ALG_F);
        if (match5) return StringTable2.get(2722, 12, 13);
        
        boolean match6 = code.equals(AlgorithmNames.ALG_G);
        if (match6) return StringTable2.get(2734, 12, 6);
        
        boolean match7 = code.equals(AlgorithmNames.ALG_H);
        if (match7) return StringTable2.get(2746, 12, 46);
        
        boolean match8 = code.equals(AlgorithmNames.ALG_I);
        if (match8) return StringTable2.get(2758, 12, 82);
        
        // This is the only check that accepts two keys. ALG_J and ALG_K both map to the same
        // description, so this one result cannot tell a caller which of the two was passed.
        boolean match9 = code.equals(AlgorithmNames.ALG_J) || code.equals(AlgorithmNames.ALG_K);
        if (match9) return StringTable2.get(2770, 5, 4);
        
        // From here on, both the key and the result come from StringTable2 rather than
        // AlgorithmNames.
        boolean match10 = code.equals(StringTable2.get(2775, 21, 52));
        if (match10) return StringTable2.get(2796, 10, 103);
        
        boolean match11 = code.equals(StringTable2.get(2806, 14, 42));
        if (match11) return StringTable2.get(2820, 3, 106);
        
        boolean match12 = code.equals(StringTable2.get(2823, 16, 119));
        if (match12) return StringTable2.get(2839, 4, 114);
        
        boolean match13 = code.equals(StringTable2.get(2843, 16, 50));
        if (match13) return StringTable2.get(2859, 8, 57);
        
        boolean match14 = code.equals(StringTable2.get(2867, 16, 72));
        if (match14) return StringTable2.get(2883, 11, 98);
        
        boolean match15 = code.equals(StringTable2.get(2894, 18, 72));
        if (match15) return StringTable2.get(2912, 6, 97);
        
        boolean match16 = code.equals(StringTable2.get(2918, 18, 71));
        if (match16) return StringTable2.get(2936, 6, 69);
        
        boolean match17 = code.equals(StringTable2.get(2942, 18, 73));
        if (match17) return StringTable2.get(2960, 6, 3);
        
        boolean match18 = code.equals(StringTable2.get(2966, 18, 78));
        if (match18) return StringTable2.get(2984, 6, 24);
        
        boolean match19 = code.equals(StringTable2.get(2990, 18, 9));
        if (match19) return StringTable2.get(3008, 6, 65);
        
        boolean match20 = code.equals(StringTable2.get(3014, 18, 118));
        if (match20) return StringTable2.get(3032, 6, 46);
        
        boolean match21 = code.equals(StringTable2.get(3038, 18, 7));
        if (match21) return StringTable2.get(3056, 6, 32);
        
        boolean match22 = code.equals(StringTable2.get(3062, 18, 35));
        if (match22) return StringTable2.get(3080, 6, 117);
        
        boolean match23 = code.equals(StringTable2.get(3086, 18, 69));
        if (match23) return StringTable2.get(3104, 6, 11);
        
        boolean match24 = code.equals(StringTable2.get(3110, 19, 36));
        if (match24) return StringTable2.get(3129, 7, 120);
        
        boolean match25 = code.equals(StringTable2.get(3136, 19, 85));
        if (match25) return StringTable2.get(3155, 7, 50);
        
        boolean match26 = code.equals(StringTable2.get(3162, 20, 127));
        if (match26) return StringTable2.get(3182, 7, 109);
        
        boolean match27 = code.equals(StringTable2.get(3189, 20, 55));
        if (match27) return StringTable2.get(3209, 7, 106);
        
        boolean match28 = code.equals(StringTable2.get(3216, 20, 45));
        if (match28) return StringTable2.get(3236, 7, 118);
        
        boolean match29 = code.equals(StringTable2.get(3243, 20, 84));
        if (match29) return StringTable2.get(3263, 7, 87);
        
        boolean match30 = code.equals(StringTable2.get(3270, 20, 104));
        if (match30) return StringTable2.get(3290, 10, 57);
        
        boolean match31 = code.equals(StringTable2.get(3300, 20, 25));
        if (match31) return StringTable2.get(3320, 10, 87);
        
        boolean match32 = code.equals(StringTable2.get(3330, 20, 90));
        if (match32) return StringTable2.get(3350, 10, 122);
        
        boolean match33 = code.equals(StringTable2.get(3360, 20, 19));
        if (match33) return StringTable2.get(3380, 11, 103);
        
        boolean match34 = code.equals(StringTable2.get(3391, 20, 52));
        if (match34) return StringTable2.get(3411, 15, 26);
        
        boolean match35 = code.equals(StringTable2.get(3426, 21, 14));
        if (match35) return StringTable2.get(3447, 13, 23);
        
        boolean match36 = code.equals(StringTable2.get(3460, 21, 64));
        if (match36) return StringTable2.get(3481, 13, 15);
        
        boolean match37 = code.equals(StringTable2.get(3494, 21, 33));
        if (match37) return StringTable2.get(3515, 13, 99);
        
        boolean match38 = code.equals(StringTable2.get(3528, 21, 23));
        if (match38) return StringTable2.get(3549, 13, 36);
        
        boolean match39 = code.equals(StringTable2.get(3562, 20, 91));
        if (match39) return StringTable2.get(3582, 6, 52);
        
        boolean match40 = code.equals(StringTable2.get(3588, 20, 41));
        if (match40) return StringTable2.get(3608, 8, 76);
        
        boolean match41 = code.equals(StringTable2.get(3616, 20, 18));
        if (match41) return StringTable2.get(3636, 14, 91);
        
        boolean match42 = code.equals(StringTable2.get(3650, 20, 24));
        if (match42) return StringTable2.get(3670, 17, 3);
        
        boolean match43 = code.equals(StringTable2.get(3687, 20, 16));
        if (match43) return StringTable2.get(3707, 15, 108);
        
        boolean match44 = code.equals(StringTable2.get(3722, 20, 79));
        if (match44) return StringTable2.get(3742, 16, 89);
        
        boolean match45 = code.equals(StringTable2.get(3758, 20, 80));
        if (match45) return StringTable2.get(3778, 14, 12);
        
        boolean match46 = code.equals(StringTable2.get(3792, 20, 39));
        if (match46) return StringTable2.get(3812, 17, 11);
        
        boolean match47 = code.equals(StringTable2.get(3829, 20, 1));
        if (match47) return StringTable2.get(3849, 13, 5);
        
        boolean match48 = code.equals(StringTable2.get(3862, 20, 45));
        if (match48) return StringTable2.get(3882, 16, 125);
        
        boolean match49 = code.equals(StringTable2.get(3898, 20, 125));
        if (match49) return StringTable2.get(3918, 15, 57);
        
        boolean match50 = code.equals(StringTable2.get(3933, 20, 116));
        if (match50) return StringTable2.get(3953, 17, 124);
        
        boolean match51 = code.equals(StringTable2.get(3970, 20, 24));
        if (match51) return StringTable2.get(3990, 15, 75);
        
        boolean match52 = code.equals(StringTable2.get(4005, 20, 29));
        if (match52) return StringTable2.get(4025, 15, 111);
        
        boolean match53 = code.equals(StringTable2.get(4040, 20, 61));
        if (match53) return StringTable2.get(4060, 16, 75);
        
        boolean match54 = code.equals(StringTable2.get(4076, 20, 38));
        if (match54) return StringTable2.get(4096, 16, 108);
        
        boolean match55 = code.equals(StringTable2.get(4112, 20, 20));
        if (match55) return StringTable2.get(4132, 16, 74);
        
        boolean match56 = code.equals(StringTable2.get(4148, 21, 7));
        if (match56) return StringTable2.get(4169, 21, 7);
        
        boolean match57 = code.equals(StringTable2.get(4190, 23, 119));
        if (match57) return StringTable2.get(4213, 20, 119);
        
        boolean match58 = code.equals(StringTable2.get(4233, 18, 105));
        if (match58) return StringTable2.get(4251, 10, 85);
        
        boolean match59 = code.equals(StringTable2.get(4261, 18, 67));
        if (match59) return StringTable2.get(4279, 7, 82);
        
        boolean match60 = code.equals(StringTable2.get(4286, 18, 5));
        if (match60) return StringTable2.get(4304, 16, 120);
        
        boolean match61 = code.equals(StringTable2.get(4320, 18, 88));
        if (match61) return StringTable2.get(4338, 14, 113);
        
        boolean match62 = code.equals(StringTable2.get(4352, 13, 11));
        if (match62) return StringTable2.get(4365, 9, 49);
        
        boolean match63 = code.equals(StringTable2.get(4374, 17, 37));
        if (match63) return StringTable2.get(4391, 12, 93);
        
        boolean match64 = code.equals(StringTable2.get(4403, 13, 22));
        if (match64) return StringTable2.get(4416, 4, 34);
        
        boolean match65 = code.equals(StringTable2.get(4420, 17, 126));
        if (match65) return StringTable2.get(4437, 8, 28);
        
        boolean match66 = code.equals(StringTable2.get(4445, 17, 119));
        if (match66) return StringTable2.get(4462, 14, 57);
        
        boolean match67 = code.equals(StringTable2.get(4476, 22, 105));
        if (match67) return StringTable2.get(4498, 15, 33);
        
        // This entry returns a literal instead of a table string. The key lookup still consumes
        // its pair, so the next call starts at 4513 + 3 = 4516.
        boolean match68 = code.equals(StringTable2.get(4513, 3, 65));
        if (match68) return "DS";
        
        boolean match69 = code.equals(StringTable2.get(4516, 5, 121));
        if (match69) return StringTable2.get(4521, 5, 116);
        
        boolean match70 = code.equals(StringTable2.get(4526, 7, 125));
        if (match70) return StringTable2.get(4533, 10, 0);
        
        boolean match71 = code.equals(StringTable2.get(4543, 7, 47));
        if (match71) return StringTable2.get(4550, 10, 33);
        
        boolean match72 = code.equals(StringTable2.get(4560, 7, 10));
        if (match72) return StringTable2.get(4567, 10, 81);
        
        boolean match73 = code.equals(StringTable2.get(4577, 9, 51));
        if (match73) return StringTable2.get(4586, 9, 65);
        
        boolean match74 = code.equals(StringTable2.get(4595, 6, 80));
        if (match74) return StringTable2.get(4601, 3, 0);
        
        boolean match75 = code.equals(StringTable2.get(4604, 10, 63));
        if (match75) return StringTable2.get(4614, 6, 116);
        
        boolean match76 = code.equals(StringTable2.get(4620, 12, 55));
        if (match76) return StringTable2.get(4632, 13, 33);
        
        boolean match77 = code.equals(StringTable2.get(4645, 12, 115));
        if (match77) return StringTable2.get(4657, 13, 63);
        
        boolean match78 = code.equals(StringTable2.get(4670, 12, 36));
        if (match78) return StringTable2.get(4682, 14, 109);
        
        boolean match79 = code.equals(StringTable2.get(4696, 12, 104));
        if (match79) return StringTable2.get(4708, 13, 101);
        
        boolean match80 = code.equals(StringTable2.get(4721, 12, 56));
        if (match80) return StringTable2.get(4733, 13, 26);
        
        boolean match81 = code.equals(StringTable2.get(4746, 12, 0));
        if (match81) return StringTable2.get(4758, 13, 14);
        
        boolean match82 = code.equals(StringTable2.get(4771, 12, 25));
        if (match82) return StringTable2.get(4783, 13, 25);
        
        boolean match83 = code.equals(StringTable2.get(4796, 13, 24));
        if (match83) return StringTable2.get(4809, 13, 104);
        
        boolean match84 = code.equals(StringTable2.get(4822, 13, 102));
        if (match84) return StringTable2.get(4835, 14, 125);
        
        boolean match85 = code.equals(StringTable2.get(4849, 13, 88));
        if (match85) return StringTable2.get(4862, 10, 23);
        
        boolean match86 = code.equals(StringTable2.get(4872, 13, 53));
        if (match86) return StringTable2.get(4885, 13, 119);
        
        boolean match87 = code.equals(StringTable2.get(4898, 13, 92));
        if (match87) return StringTable2.get(4911, 14, 39);
        
        boolean match88 = code.equals(StringTable2.get(4925, 13, 45));
        if (match88) return StringTable2.get(4938, 13, 11);
        
        boolean match89 = code.equals(StringTable2.get(4951, 13, 100));
        if (match89) return StringTable2.get(4964, 16, 99);
        
        boolean match90 = code.equals(StringTable2.get(4980, 13, 70));
        if (match90) return StringTable2.get(4993, 13, 34);
        
        boolean match91 = code.equals(StringTable2.get(5006, 13, 27));
        if (match91) return StringTable2.get(5019, 10, 60);
        
        boolean match92 = code.equals(StringTable2.get(5029, 13, 28));
        if (match92) return StringTable2.get(5042, 11, 96);
        
        boolean match93 = code.equals(StringTable2.get(5053, 13, 89));
        if (match93) return StringTable2.get(5066, 14, 116);
        
        boolean match94 = code.equals(StringTable2.get(5080, 13, 115));
        if (match94) return StringTable2.get(5093, 17, 55);
        
        boolean match95 = code.equals(StringTable2.get(5110, 13, 50));
        if (match95) return StringTable2.get(5123, 14, 119);
        
        boolean match96 = code.equals(StringTable2.get(5137, 13, 123));
        if (match96) return StringTable2.get(5150, 18, 42);
        
        boolean match97 = code.equals(StringTable2.get(5168, 13, 40));
        if (match97) return StringTable2.get(5181, 17, 70);
        
        boolean match98 = code.equals(StringTable2.get(5198, 13, 11));
        if (match98) return StringTable2.get(5211, 17, 15);
        
        boolean match99 = code.equals(StringTable2.get(5228, 13, 100));
        if (match99) return StringTable2.get(5241, 11, 51);
        
        boolean match100 = code.equals(StringTable2.get(5252, 13, 38));
        if (match100) return StringTable2.get(5265, 14, 88);
        
        boolean match101 = code.equals(StringTable2.get(5279, 13, 117));
        if (match101) return StringTable2.get(5292, 18, 85);
        
        boolean match102 = code.equals(StringTable2.get(5310, 13, 92));
        if (match102) return StringTable2.get(5323, 18, 30);
        
        boolean match103 = code.equals(StringTable2.get(5341, 10, 16));
        if (match103) return StringTable2.get(5351, 6, 9);
        
        boolean match104 = code.equals(StringTable2.get(5357, 12, 51));
        if (match104) return StringTable2.get(5369, 11, 123);
        
        boolean match105 = code.equals(StringTable2.get(5380, 12, 2));
        if (match105) return StringTable2.get(5392, 11, 55);
        
        boolean match106 = code.equals(StringTable2.get(5403, 12, 71));
        if (match106) return StringTable2.get(5415, 11, 72);
        
        boolean match107 = code.equals(StringTable2.get(5426, 14, 34));
        if (match107) return StringTable2.get(5440, 10, 92);
        
        boolean match108 = code.equals(StringTable2.get(5450, 14, 77));
        if (match108) return StringTable2.get(5464, 13, 89);
        
        boolean match109 = code.equals(StringTable2.get(5477, 18, 120));
        if (match109) return StringTable2.get(5495, 7, 31);
        
        boolean match110 = code.equals(StringTable2.get(5502, 22, 83));
        if (match110) return StringTable2.get(5524, 21, 12);
        
        boolean match111 = code.equals(StringTable2.get(5545, 22, 122));
        if (match111) return StringTable2.get(5567, 23, 127);
        
        boolean match112 = code.equals(StringTable2.get(5590, 22, 40));
        if (match112) return StringTable2.get(5612, 27, 36);
        
        boolean match113 = code.equals(StringTable2.get(5639, 22, 8));
        if (match113) return StringTable2.get(5661, 29, 11);
        
        boolean match114 = code.equals(StringTable2.get(5690, 22, 64));
        if (match114) return StringTable2.get(5712, 21, 23);
        
        boolean match115 = code.equals(StringTable2.get(5733, 22, 99));
        if (match115) return StringTable2.get(5755, 23, 63);
        
        boolean match116 = code.equals(StringTable2.get(5778, 22, 46));
        if (match116) return StringTable2.get(5800, 27, 84);
        
        boolean match117 = code.equals(StringTable2.get(5827, 22, 70));
        if (match117) return StringTable2.get(5849, 29, 108);
        
        boolean match118 = code.equals(StringTable2.get(5878, 22, 19));
        if (match118) return StringTable2.get(5900, 25, 60);
        
        boolean match119 = code.equals(StringTable2.get(5925, 23, 77));
        if (match119) return StringTable2.get(5948, 27, 27);
        
        boolean match120 = code.equals(StringTable2.get(5975, 23, 56));
        if (match120) return StringTable2.get(5998, 20, 43);
        
        boolean match121 = code.equals(StringTable2.get(6018, 23, 13));
        if (match121) return StringTable2.get(6041, 22, 111);
        
        boolean match122 = code.equals(StringTable2.get(6063, 23, 111));
        if (match122) return StringTable2.get(6086, 23, 34);
        
        boolean match123 = code.equals(StringTable2.get(6109, 23, 122));
        if (match123) return StringTable2.get(6132, 29, 23);
        
        boolean match124 = code.equals(StringTable2.get(6161, 23, 4));
        if (match124) return StringTable2.get(6184, 23, 53);
        
        boolean match125 = code.equals(StringTable2.get(6207, 23, 101));
        if (match125) return StringTable2.get(6230, 29, 42);
        
        boolean match126 = code.equals(StringTable2.get(6259, 23, 118));
        if (match126) return StringTable2.get(6282, 27, 114);
        
        boolean match127 = code.equals(StringTable2.get(6309, 23, 37));
        if (match127) return StringTable2.get(6332, 22, 103);
        
        boolean match128 = code.equals(StringTable2.get(6354, 23, 56));
        if (match128) return StringTable2.get(6377, 24, 125);
        
        boolean match129 = code.equals(StringTable2.get(6401, 23, 49));
        if (match129) return StringTable2.get(6424, 25, 62);
        
        boolean match130 = code.equals(StringTable2.get(6449, 23, 45));
        if (match130) return StringTable2.get(6472, 26, 6);
        
        // An unmatched code comes back as the same reference that was passed in. Callers therefore
        // cannot tell "no mapping" apart from a description that happens to equal its key.
        return code;
    }

}
