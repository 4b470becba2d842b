package com.jetbrains.toolbox.i18n;

import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

/**
 * Korean message bundle. Keys and their translations are stored pairwise in an
 * open-addressing hash table; the translated strings are kept encoded.
 */
public class Messages_ko extends ResourceBundle {
  private static final String[] encodedStrings;
  private static final Object[] table;

  static {
    // Decodes the packed string pool: first pass with key 1, then a second pass with key 104.
    final String[] strings = new String[634];
    int index = 0;
    String packed = "";
    int packedLength = ""
        .length();
    char chunkLength = '\u0006';
    int charOffset = -1;
    outer:
    while (true) {
      int key = 1;
      charOffset++;
      String chunk = packed.substring(charOffset, charOffset + chunkLength);
      int pass = -1;
      while (true) {
        String dataItem = decodeString(key, toXorChars(chunk));
        switch (pass) {
          case 0:
            strings[index++] = dataItem;
            if ((charOffset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(charOffset);
              break;
            }
            break outer;
          default:
            strings[index++] = dataItem;
            if ((charOffset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(charOffset);
              continue outer;
            }
            packed = "";
            packedLength = ""
                .length();
            chunkLength = '\f';
            charOffset = -1;
            break;
        }
        key = 104;
        charOffset++;
        chunk = packed.substring(charOffset, charOffset + chunkLength);
        pass = 0;
      }
    }
    encodedStrings = strings;
    String[] m = encodedStrings;
    table = new Object[1442];
    table[0] = "";
    table[1] = m[587];
    table[4] = m[624];
    table[5] = m[0];
    table[16] = m[347];
    table[17] = m[321];
    table[18] = m[583];
    table[19] = m[150];
    table[20] = m[417];
    table[21] = m[626];
    table[22] = m[395];
    table[23] = m[261];
    table[24] = m[75];
    table[25] = m[141];
    table[30] = m[573];
    table[31] = m[185];
    table[42] = m[415];
    table[43] = m[433];
    table[44] = m[615];
    table[45] = m[115];
    table[46] = m[379];
    table[47] = new String[]{m[175]};
    table[48] = m[211];
    table[49] = m[420];
    table[50] = m[21];
    table[51] = m[117];
    table[54] = m[523];
    table[55] = m[538];
    table[56] = m[479];
    table[57] = m[343];
    table[60] = m[481];
    table[61] = m[435];
    table[64] = m[41];
    table[65] = m[1];
    table[66] = m[317];
    table[67] = m[36];
    table[74] = m[179];
    table[75] = m[143];
    table[78] = m[598];
    table[79] = m[66];
    table[82] = m[390];
    table[83] = m[258];
    table[84] = m[336];
    table[85] = m[358];
    table[88] = m[389];
    table[89] = m[341];
    table[90] = m[240];
    table[91] = m[552];
    table[92] = m[313];
    table[93] = new String[]{m[514]};
    table[100] = m[487];
    table[101] = m[259];
    table[102] = m[455];
    table[103] = m[576];
    table[104] = m[286];
    table[105] = m[545];
    table[106] = m[602];
    table[107] = m[136];
    table[108] = m[628];
    table[109] = m[14];
    table[110] = m[567];
    table[111] = m[51];
    table[112] = m[484];
    table[113] = m[100];
    table[132] = m[539];
    table[133] = m[527];
    table[136] = m[401];
    table[137] = m[465];
    table[138] = m[411];
    table[139] = m[595];
    table[140] = m[98];
    table[141] = new String[]{m[418]};
    table[144] = m[579];
    table[145] = m[352];
    table[148] = m[118];
    table[149] = m[408];
    table[150] = m[405];
    table[151] = m[282];
    table[156] = m[412];
    table[157] = m[315];
    table[158] = m[572];
    table[159] = m[575];
    table[160] = m[536];
    table[161] = m[443];
    table[162] = m[43];
    table[163] = m[356];
    table[168] = m[74];
    table[169] = m[212];
    table[174] = m[490];
    table[175] = m[370];
    table[176] = m[363];
    table[177] = m[542];
    table[188] = m[403];
    table[189] = m[158];
    table[200] = m[580];
    table[201] = m[419];
    table[208] = m[129];
    table[209] = m[530];
    table[212] = m[311];
    table[213] = m[23];
    table[214] = m[384];
    table[215] = m[308];
    table[220] = m[357];
    table[221] = m[612];
    table[222] = m[559];
    table[223] = m[176];
    table[226] = m[9];
    table[227] = m[629];
    table[232] = m[569];
    table[233] = m[31];
    table[236] = m[534];
    table[237] = m[540];
    table[240] = m[546];
    table[241] = m[596];
    table[246] = m[493];
    table[247] = m[377];
    table[252] = m[528];
    table[253] = m[503];
    table[260] = m[444];
    table[261] = m[274];
    table[264] = m[231];
    table[265] = m[230];
    table[266] = m[248];
    table[267] = m[633];
    table[270] = m[196];
    table[271] = m[504];
    table[272] = m[287];
    table[273] = m[586];
    table[274] = m[310];
    table[275] = m[445];
    table[276] = m[429];
    table[277] = m[335];
    table[284] = m[77];
    table[285] = m[297];
    table[292] = m[532];
    table[293] = m[76];
    table[294] = m[142];
    table[295] = m[197];
    table[300] = m[198];
    table[301] = m[334];
    table[306] = m[229];
    table[307] = m[233];
    table[308] = m[431];
    table[309] = m[223];
    table[310] = m[178];
    table[311] = m[218];
    table[312] = m[526];
    table[313] = m[337];
    table[314] = m[27];
    table[315] = m[7];
    table[318] = m[173];
    table[319] = m[137];
    table[320] = m[160];
    table[321] = m[184];
    table[322] = m[368];
    table[323] = m[114];
    table[330] = m[12];
    table[331] = m[222];
    table[332] = m[535];
    table[333] = m[58];
    table[334] = m[232];
    table[335] = m[485];
    table[336] = m[190];
    table[337] = m[292];
    table[340] = m[440];
    table[341] = m[260];
    table[346] = m[564];
    table[347] = m[278];
    table[348] = m[516];
    table[349] = m[194];
    table[352] = m[467];
    table[353] = m[56];
    table[356] = m[380];
    table[357] = m[566];
    table[358] = m[87];
    table[359] = m[65];
    table[360] = m[256];
    table[361] = m[81];
    table[362] = m[25];
    table[363] = m[92];
    table[364] = m[156];
    table[365] = m[348];
    table[376] = m[627];
    table[377] = m[492];
    table[380] = m[38];
    table[381] = m[381];
    table[382] = m[325];
    table[383] = m[613];
    table[386] = m[399];
    table[387] = m[228];
    table[388] = m[367];
    table[389] = m[63];
    table[390] = m[276];
    table[391] = m[374];
    table[392] = m[90];
    table[393] = m[180];
    table[394] = m[120];
    table[395] = m[495];
    table[398] = m[122];
    table[399] = m[472];
    table[400] = m[5];
    table[401] = m[510];
    table[402] = m[351];
    table[403] = m[584];
    table[406] = m[99];
    table[407] = m[556];
    table[416] = m[289];
    table[417] = m[521];
    table[420] = m[397];
    table[421] = m[124];
    table[424] = m[428];
    table[425] = m[511];
    table[426] = m[186];
    table[427] = m[319];
    table[430] = m[121];
    table[431] = m[344];
    table[434] = m[161];
    table[435] = m[44];
    table[436] = m[64];
    table[437] = m[208];
    table[440] = m[147];
    table[441] = m[537];
    table[444] = m[3];
    table[445] = m[423];
    table[448] = m[393];
    table[449] = m[125];
    table[454] = m[138];
    table[455] = m[67];
    table[456] = m[509];
    table[457] = m[406];
    table[462] = m[327];
    table[463] = m[469];
    table[466] = m[219];
    table[467] = m[498];
    table[470] = m[203];
    table[471] = m[593];
    table[476] = m[512];
    table[477] = m[47];
    table[478] = m[549];
    table[479] = m[439];
    table[480] = m[70];
    table[481] = m[213];
    table[494] = m[404];
    table[495] = m[78];
    table[500] = m[221];
    table[501] = m[547];
    table[520] = m[254];
    table[521] = m[482];
    table[522] = m[72];
    table[523] = m[195];
    table[530] = m[425];
    table[531] = m[460];
    table[534] = m[449];
    table[535] = m[112];
    table[536] = m[376];
    table[537] = m[513];
    table[540] = m[174];
    table[541] = m[241];
    table[544] = m[446];
    table[545] = m[52];
    table[550] = m[505];
    table[551] = m[181];
    table[562] = m[4];
    table[563] = m[269];
    table[566] = m[205];
    table[567] = m[589];
    table[568] = m[236];
    table[569] = m[609];
    table[572] = m[224];
    table[573] = m[517];
    table[574] = m[560];
    table[575] = m[266];
    table[576] = m[531];
    table[577] = m[454];
    table[580] = m[548];
    table[581] = m[257];
    table[584] = m[106];
    table[585] = m[6];
    table[606] = m[426];
    table[607] = m[306];
    table[608] = m[135];
    table[609] = m[48];
    table[612] = m[461];
    table[613] = m[477];
    table[614] = m[324];
    table[615] = m[113];
    table[616] = m[436];
    table[617] = m[13];
    table[620] = m[328];
    table[621] = m[471];
    table[626] = m[410];
    table[627] = m[220];
    table[634] = m[359];
    table[635] = m[364];
    table[644] = m[599];
    table[645] = m[88];
    table[646] = m[312];
    table[647] = new String[]{m[39]};
    table[648] = m[153];
    table[649] = m[326];
    table[652] = m[621];
    table[653] = m[354];
    table[662] = m[554];
    table[663] = m[413];
    table[664] = m[518];
    table[665] = m[320];
    table[674] = m[28];
    table[675] = m[182];
    table[680] = m[109];
    table[681] = m[169];
    table[684] = m[245];
    table[685] = m[10];
    table[688] = m[225];
    table[689] = m[26];
    table[694] = m[149];
    table[695] = m[191];
    table[698] = m[214];
    table[699] = m[262];
    table[700] = m[366];
    table[701] = m[565];
    table[704] = m[265];
    table[705] = m[15];
    table[712] = m[37];
    table[713] = m[86];
    table[718] = m[275];
    table[719] = m[235];
    table[722] = m[101];
    table[723] = m[107];
    table[724] = m[585];
    table[725] = m[451];
    table[728] = m[45];
    table[729] = m[252];
    table[732] = m[459];
    table[733] = m[330];
    table[734] = m[562];
    table[735] = m[631];
    table[736] = m[209];
    table[737] = m[163];
    table[744] = m[93];
    table[745] = m[110];
    table[746] = m[304];
    table[747] = m[246];
    table[748] = m[116];
    table[749] = m[162];
    table[750] = m[234];
    table[751] = m[126];
    table[754] = m[591];
    table[755] = m[307];
    table[758] = m[165];
    table[759] = m[333];
    table[764] = m[349];
    table[765] = m[501];
    table[766] = m[332];
    table[767] = m[290];
    table[774] = m[463];
    table[775] = m[57];
    table[776] = m[285];
    table[777] = m[268];
    table[778] = m[20];
    table[779] = m[497];
    table[780] = m[32];
    table[781] = m[272];
    table[782] = m[592];
    table[783] = m[506];
    table[786] = m[53];
    table[787] = m[24];
    table[788] = m[249];
    table[789] = m[362];
    table[792] = m[111];
    table[793] = m[606];
    table[794] = m[243];
    table[795] = m[305];
    table[796] = m[171];
    table[797] = m[371];
    table[800] = m[557];
    table[801] = m[148];
    table[802] = m[199];
    table[803] = m[95];
    table[806] = m[515];
    table[807] = m[61];
    table[810] = m[159];
    table[811] = m[529];
    table[822] = m[314];
    table[823] = m[130];
    table[826] = m[123];
    table[827] = m[353];
    table[828] = m[427];
    table[829] = m[386];
    table[838] = m[104];
    table[839] = m[610];
    table[842] = m[299];
    table[843] = m[84];
    table[844] = m[80];
    table[845] = m[34];
    table[846] = m[619];
    table[847] = m[375];
    table[862] = m[322];
    table[863] = m[499];
    table[864] = m[270];
    table[865] = m[193];
    table[868] = m[365];
    table[869] = m[568];
    table[872] = m[437];
    table[873] = m[237];
    table[878] = m[391];
    table[879] = m[189];
    table[880] = m[496];
    table[881] = m[8];
    table[886] = m[473];
    table[887] = m[253];
    table[890] = m[89];
    table[891] = m[170];
    table[896] = m[582];
    table[897] = m[491];
    table[902] = m[177];
    table[903] = m[68];
    table[908] = m[604];
    table[909] = m[494];
    table[912] = m[172];
    table[913] = new String[]{m[434]};
    table[914] = m[17];
    table[915] = m[620];
    table[916] = m[295];
    table[917] = m[82];
    table[924] = m[108];
    table[925] = m[385];
    table[926] = m[350];
    table[927] = m[524];
    table[940] = m[22];
    table[941] = m[105];
    table[942] = m[550];
    table[943] = m[96];
    table[944] = m[316];
    table[945] = m[97];
    table[946] = m[60];
    table[947] = m[250];
    table[956] = m[464];
    table[957] = m[151];
    table[958] = m[577];
    table[959] = m[453];
    table[960] = m[119];
    table[961] = m[486];
    table[966] = m[200];
    table[967] = m[398];
    table[974] = m[414];
    table[975] = m[387];
    table[976] = m[544];
    table[977] = m[448];
    table[978] = m[630];
    table[979] = m[293];
    table[994] = m[570];
    table[995] = m[331];
    table[1006] = m[480];
    table[1007] = m[215];
    table[1010] = m[578];
    table[1011] = m[553];
    table[1014] = m[601];
    table[1015] = m[280];
    table[1038] = m[202];
    table[1039] = new String[]{m[625]};
    table[1042] = m[407];
    table[1043] = m[33];
    table[1046] = m[508];
    table[1047] = m[457];
    table[1048] = m[533];
    table[1049] = m[206];
    table[1050] = m[483];
    table[1051] = m[201];
    table[1052] = m[11];
    table[1053] = m[204];
    table[1058] = m[441];
    table[1059] = m[16];
    table[1064] = m[166];
    table[1065] = m[372];
    table[1066] = m[345];
    table[1067] = m[238];
    table[1074] = m[360];
    table[1075] = m[543];
    table[1076] = m[298];
    table[1077] = m[226];
    table[1078] = m[432];
    table[1079] = m[622];
    table[1080] = m[294];
    table[1081] = m[139];
    table[1086] = m[217];
    table[1087] = m[244];
    table[1090] = m[300];
    table[1091] = m[361];
    table[1092] = m[607];
    table[1093] = m[251];
    table[1102] = m[500];
    table[1103] = m[59];
    table[1104] = m[277];
    table[1105] = m[83];
    table[1116] = m[146];
    table[1117] = m[127];
    table[1122] = m[283];
    table[1123] = m[450];
    table[1126] = m[247];
    table[1127] = m[263];
    table[1130] = m[392];
    table[1131] = m[424];
    table[1144] = m[525];
    table[1145] = m[551];
    table[1150] = m[339];
    table[1151] = m[594];
    table[1152] = m[581];
    table[1153] = m[614];
    table[1158] = m[605];
    table[1159] = m[447];
    table[1162] = m[55];
    table[1163] = m[188];
    table[1164] = m[91];
    table[1165] = m[396];
    table[1178] = m[402];
    table[1179] = m[600];
    table[1182] = m[71];
    table[1183] = m[558];
    table[1186] = m[73];
    table[1187] = m[281];
    table[1192] = m[522];
    table[1193] = m[145];
    table[1200] = m[574];
    table[1201] = m[167];
    table[1202] = m[369];
    table[1203] = m[346];
    table[1206] = m[132];
    table[1207] = m[284];
    table[1208] = m[302];
    table[1209] = m[342];
    table[1210] = m[301];
    table[1211] = new String[]{m[155]};
    table[1212] = m[140];
    table[1213] = m[54];
    table[1218] = m[561];
    table[1219] = m[35];
    table[1220] = m[617];
    table[1221] = m[563];
    table[1224] = m[597];
    table[1225] = m[46];
    table[1228] = m[144];
    table[1229] = m[378];
    table[1230] = m[416];
    table[1231] = m[19];
    table[1234] = m[309];
    table[1235] = m[273];
    table[1244] = m[152];
    table[1245] = m[590];
    table[1248] = m[30];
    table[1249] = m[373];
    table[1258] = m[400];
    table[1259] = m[264];
    table[1260] = m[131];
    table[1261] = m[271];
    table[1262] = m[409];
    table[1263] = m[133];
    table[1282] = m[239];
    table[1283] = m[608];
    table[1286] = m[329];
    table[1287] = m[618];
    table[1288] = m[488];
    table[1289] = m[216];
    table[1290] = m[394];
    table[1291] = m[520];
    table[1294] = m[40];
    table[1295] = new String[]{m[588]};
    table[1298] = m[102];
    table[1299] = m[383];
    table[1308] = m[42];
    table[1309] = m[519];
    table[1310] = m[338];
    table[1311] = m[168];
    table[1312] = m[187];
    table[1313] = m[442];
    table[1314] = m[452];
    table[1315] = m[466];
    table[1320] = m[458];
    table[1321] = m[279];
    table[1324] = m[340];
    table[1325] = m[571];
    table[1326] = m[303];
    table[1327] = m[69];
    table[1334] = m[210];
    table[1335] = m[474];
    table[1338] = m[603];
    table[1339] = m[154];
    table[1340] = m[157];
    table[1341] = m[296];
    table[1344] = m[288];
    table[1345] = m[85];
    table[1346] = m[318];
    table[1347] = m[267];
    table[1350] = m[475];
    table[1351] = m[94];
    table[1352] = m[192];
    table[1353] = new String[]{m[430]};
    table[1358] = m[49];
    table[1359] = m[355];
    table[1372] = m[382];
    table[1373] = m[164];
    table[1374] = m[623];
    table[1375] = m[50];
    table[1376] = m[507];
    table[1377] = m[323];
    table[1392] = m[421];
    table[1393] = m[632];
    table[1394] = m[255];
    table[1395] = m[502];
    table[1398] = m[422];
    table[1399] = m[476];
    table[1400] = m[2];
    table[1401] = m[616];
    table[1412] = m[541];
    table[1413] = m[62];
    table[1414] = m[29];
    table[1415] = m[438];
    table[1422] = m[470];
    table[1423] = m[462];
    table[1428] = m[79];
    table[1429] = m[227];
    table[1430] = m[183];
    table[1431] = m[456];
    table[1432] = m[128];
    table[1433] = m[291];
    table[1440] = m[134];
    table[1441] = m[611];
  }


  public static final String[] get_msgid_plural_table() {
    return new String[] {
      encodedStrings[18],
      encodedStrings[489],
      encodedStrings[388],
      encodedStrings[103],
      encodedStrings[555],
      encodedStrings[207],
      encodedStrings[468],
      encodedStrings[478],
      encodedStrings[242]
    };
  }

  /** Finds a key by double hashing; the value sits in the slot after its key. */
  public Object lookup(final String key) {
    // Clearing the sign bit keeps the remainder non-negative, since hashCode may be negative.
    int hash_val = key.hashCode() & 0x7fffffff;
    // Slots come in key/value pairs, so the bucket is doubled to land on a key. For example, 1000
    // gives bucket 279 and index 558.
    int idx = (hash_val % 721) << 1;
    {
      Object found = table[idx];
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
    }
    // The step is between 2 and 1440 and always even, so probing stays on key slots. For example,
    // 1000 gives a step of 564.
    int incr = ((hash_val % 719) + 1) << 1;
    for (;;) {
      idx += incr;
      // Both idx and incr stay below 1442, so one subtraction always wraps back into range.
      if (idx >= 1442)
        idx -= 1442;
      Object found = table[idx];
      // An empty key slot ends the probe chain, so the key is absent.
      if (found == null)
        return null;
      if (key.equals(found))
        return table[idx + 1];
    }
  }
  public Object handleGetObject (String key) throws MissingResourceException {
    Object found = lookup(key);
    // Plural entries hold an array of forms, and the first form is used as the singular.
    if (found instanceof String[])
      return ((String[])found)[0];
    else
      return found;
  }
  public Enumeration getKeys () {
    return
      new Enumeration() {
        private int idx = 0;
        { String k = Messages_zh_CN.XmlUtilExa(); while (idx < 1442 && table[idx] == null) { idx += 2; if (k == null) break; } }
        public boolean hasMoreElements() {
          return (idx < 1442);
        }
        public Object nextElement() {
          Object key = table[idx];
          // Skips empty pairs so the next call lands on a stored key.
          do idx += 2; while (idx < 1442 && table[idx] == null);
          return key;
        }
      };
  }
  public static long pluralEval(long n){
    // Every count selects plural form 0.
    return 0;
  }
  public ResourceBundle getParent () {
    return parent;
  }

  private static char[] toXorChars(final String str) {
    final char[] c = str.toCharArray();
    if (c.length < 2) {
      c[0] = (char) (c[0] ^ 0x49);
      return c;
    }

    return c;
  }
  /** Decodes in place by XOR with the seed and a repeating seven-value key. */
  private static String decodeString(final int sd, final char[] c) {
    for (int i = 0, l = c.length; i < l; i++) {
      final int m;
      switch (i % 7) {
        case 0: m = 49; break;
        case 1: m = 106; break;
        case 2: m = 60; break;
        case 3: m = 31; break;
        case 4: m = 37; break;
        case 5: m = 40; break;
        default: m = 73;
      }
      c[i] = (char) (c[i] ^ (sd ^ m));
    }
    return new String(c).intern();
  }
}
