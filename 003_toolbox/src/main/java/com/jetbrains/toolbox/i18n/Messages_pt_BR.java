package com.jetbrains.toolbox.i18n;

import java.util.ResourceBundle;
import java.util.Enumeration;
import java.util.MissingResourceException;

public class Messages_pt_BR extends ResourceBundle {
  private static final Object[] table;
  private static final String[] strings;

  // Decodes the string pool in two passes, then builds the lookup table from it.
  static {
    String[] decoded = new String[642];
    int count = 0;
    String encoded = "";
    int length = ""
        .length();
    char chunkLength = '\b';
    int pos = -1;
    outer:
    while (true) {
      int key = 57;
      pos++;
      String chunk = encoded.substring(pos, pos + chunkLength);
      int stage = -1;
      while (true) {
        String value = decodeString(key, toChars(chunk));
        switch (stage) {
          case 0: {
            decoded[count++] = value;
            if ((pos += chunkLength) < length) {
              chunkLength = encoded.charAt(pos);
              break;
            }
            strings = decoded;
            Object[] entries = new Object[1442];
            entries[0] = "";
            String[] values = Messages_pt_BR.strings;
            entries[1] = values[299];
            entries[4] = values[127];
            entries[5] = values[63];
            entries[16] = values[176];
            entries[17] = values[319];
            entries[18] = values[519];
            entries[19] = values[604];
            entries[20] = values[410];
            entries[21] = values[517];
            entries[22] = values[383];
            entries[23] = values[422];
            entries[24] = values[384];
            entries[25] = values[370];
            entries[30] = values[218];
            entries[31] = values[555];
            entries[42] = values[149];
            entries[43] = values[373];
            entries[44] = values[82];
            entries[45] = values[542];
            entries[46] = values[101];
            entries[47] = new String[]{values[273], values[496]};
            entries[48] = values[595];
            entries[49] = values[499];
            entries[50] = values[444];
            entries[51] = values[371];
            entries[54] = values[616];
            entries[55] = values[146];
            entries[56] = values[54];
            entries[57] = values[488];
            entries[60] = values[29];
            entries[61] = values[436];
            entries[64] = values[406];
            entries[65] = values[43];
            entries[66] = values[572];
            entries[67] = values[56];
            entries[74] = values[260];
            entries[75] = values[547];
            entries[78] = values[348];
            entries[79] = values[35];
            entries[82] = values[395];
            entries[83] = values[228];
            entries[84] = values[359];
            entries[85] = values[349];
            entries[88] = values[92];
            entries[89] = values[543];
            entries[90] = values[151];
            entries[91] = values[477];
            entries[92] = values[403];
            entries[93] = new String[]{values[288], values[407]};
            entries[100] = values[375];
            entries[101] = values[432];
            entries[102] = values[302];
            entries[103] = values[65];
            entries[104] = values[392];
            entries[105] = values[61];
            entries[106] = values[413];
            entries[107] = values[147];
            entries[108] = values[308];
            entries[109] = values[396];
            entries[110] = values[390];
            entries[111] = values[26];
            entries[112] = values[408];
            entries[113] = values[391];
            entries[132] = values[44];
            entries[133] = values[120];
            entries[136] = values[335];
            entries[137] = values[182];
            entries[138] = values[85];
            entries[139] = values[339];
            entries[140] = values[301];
            entries[141] = new String[]{values[4], values[5]};
            entries[144] = values[119];
            entries[145] = values[400];
            entries[148] = values[152];
            entries[149] = values[345];
            entries[150] = values[246];
            entries[151] = values[46];
            entries[156] = values[462];
            entries[157] = values[323];
            entries[158] = values[615];
            entries[159] = values[493];
            entries[160] = values[50];
            entries[161] = values[504];
            entries[162] = values[70];
            entries[163] = values[214];
            entries[168] = values[274];
            entries[169] = values[30];
            entries[174] = values[113];
            entries[175] = values[197];
            entries[176] = values[271];
            entries[177] = values[140];
            entries[188] = values[469];
            entries[189] = values[551];
            entries[200] = values[307];
            entries[201] = values[243];
            entries[208] = values[135];
            entries[209] = values[525];
            entries[212] = values[45];
            entries[213] = values[1];
            entries[214] = values[315];
            entries[215] = values[57];
            entries[220] = values[598];
            entries[221] = values[385];
            entries[222] = values[439];
            entries[223] = values[629];
            entries[226] = values[48];
            entries[227] = values[215];
            entries[232] = values[618];
            entries[233] = values[129];
            entries[236] = values[350];
            entries[237] = values[420];
            entries[240] = values[380];
            entries[241] = values[177];
            entries[246] = values[199];
            entries[247] = values[443];
            entries[252] = values[524];
            entries[253] = values[200];
            entries[260] = values[530];
            entries[261] = values[159];
            entries[264] = values[254];
            entries[265] = values[534];
            entries[266] = values[325];
            entries[267] = values[106];
            entries[270] = values[470];
            entries[271] = values[387];
            entries[272] = values[454];
            entries[273] = values[593];
            entries[274] = values[52];
            entries[275] = values[342];
            entries[276] = values[475];
            entries[277] = values[47];
            entries[284] = values[115];
            entries[285] = values[340];
            entries[292] = values[318];
            entries[293] = values[40];
            entries[294] = values[576];
            entries[295] = values[545];
            entries[300] = values[249];
            entries[301] = values[289];
            entries[306] = values[111];
            entries[307] = values[364];
            entries[308] = values[588];
            entries[309] = values[78];
            entries[310] = values[94];
            entries[311] = values[284];
            entries[312] = values[150];
            entries[313] = values[472];
            entries[314] = values[402];
            entries[315] = values[510];
            entries[318] = values[365];
            entries[319] = values[142];
            entries[320] = values[89];
            entries[321] = values[136];
            entries[322] = values[141];
            entries[323] = values[558];
            entries[330] = values[389];
            entries[331] = values[538];
            entries[332] = values[204];
            entries[333] = values[570];
            entries[334] = values[282];
            entries[335] = values[154];
            entries[336] = values[211];
            entries[337] = values[306];
            entries[340] = values[549];
            entries[341] = values[497];
            entries[346] = values[305];
            entries[347] = values[278];
            entries[348] = values[567];
            entries[349] = values[552];
            entries[352] = values[435];
            entries[353] = values[112];
            entries[356] = values[126];
            entries[357] = values[343];
            entries[358] = values[116];
            entries[359] = values[560];
            entries[360] = values[58];
            entries[361] = values[495];
            entries[362] = values[17];
            entries[363] = values[34];
            entries[364] = values[529];
            entries[365] = values[8];
            entries[376] = values[205];
            entries[377] = values[206];
            entries[380] = values[232];
            entries[381] = values[481];
            entries[382] = values[15];
            entries[383] = values[505];
            entries[386] = values[553];
            entries[387] = values[23];
            entries[388] = values[21];
            entries[389] = values[31];
            entries[390] = values[515];
            entries[391] = values[209];
            entries[392] = values[600];
            entries[393] = values[124];
            entries[394] = values[539];
            entries[395] = values[75];
            entries[398] = values[605];
            entries[399] = values[210];
            entries[400] = values[202];
            entries[401] = values[27];
            entries[402] = values[613];
            entries[403] = values[540];
            entries[406] = values[421];
            entries[407] = values[247];
            entries[416] = values[231];
            entries[417] = values[207];
            entries[420] = values[386];
            entries[421] = values[376];
            entries[424] = values[81];
            entries[425] = values[258];
            entries[426] = values[212];
            entries[427] = values[388];
            entries[430] = values[102];
            entries[431] = values[582];
            entries[434] = values[185];
            entries[435] = values[594];
            entries[436] = values[245];
            entries[437] = values[198];
            entries[440] = values[532];
            entries[441] = values[398];
            entries[444] = values[229];
            entries[445] = values[578];
            entries[448] = values[293];
            entries[449] = values[608];
            entries[454] = values[414];
            entries[455] = values[87];
            entries[456] = values[631];
            entries[457] = values[280];
            entries[462] = values[69];
            entries[463] = values[478];
            entries[466] = values[298];
            entries[467] = values[167];
            entries[470] = values[240];
            entries[471] = values[352];
            entries[476] = values[561];
            entries[477] = values[24];
            entries[478] = values[108];
            entries[479] = values[506];
            entries[480] = values[230];
            entries[481] = values[316];
            entries[494] = values[114];
            entries[495] = values[242];
            entries[500] = values[285];
            entries[501] = values[213];
            entries[520] = values[195];
            entries[521] = values[457];
            entries[522] = values[269];
            entries[523] = values[171];
            entries[530] = values[476];
            entries[531] = values[351];
            entries[534] = values[178];
            entries[535] = values[130];
            entries[536] = values[327];
            entries[537] = values[33];
            entries[540] = values[90];
            entries[541] = values[559];
            entries[544] = values[568];
            entries[545] = values[412];
            entries[550] = values[338];
            entries[551] = values[331];
            entries[562] = values[602];
            entries[563] = values[367];
            entries[566] = values[9];
            entries[567] = values[536];
            entries[568] = values[320];
            entries[569] = values[188];
            entries[572] = values[468];
            entries[573] = values[374];
            entries[574] = values[599];
            entries[575] = values[313];
            entries[576] = values[226];
            entries[577] = values[575];
            entries[580] = values[12];
            entries[581] = values[91];
            entries[584] = values[236];
            entries[585] = values[270];
            entries[606] = values[353];
            entries[607] = values[95];
            entries[608] = values[440];
            entries[609] = values[88];
            entries[612] = values[189];
            entries[613] = values[467];
            entries[614] = values[541];
            entries[615] = values[368];
            entries[616] = values[220];
            entries[617] = values[378];
            entries[620] = values[86];
            entries[621] = values[255];
            entries[626] = values[314];
            entries[627] = values[122];
            entries[634] = values[449];
            entries[635] = values[426];
            entries[644] = values[156];
            entries[645] = values[425];
            entries[646] = values[310];
            entries[647] = new String[]{values[512], values[322]};
            entries[648] = values[404];
            entries[649] = values[132];
            entries[652] = values[324];
            entries[653] = values[427];
            entries[662] = values[489];
            entries[663] = values[527];
            entries[664] = values[450];
            entries[665] = values[219];
            entries[674] = values[98];
            entries[675] = values[238];
            entries[680] = values[484];
            entries[681] = values[356];
            entries[684] = values[500];
            entries[685] = values[369];
            entries[688] = values[607];
            entries[689] = values[448];
            entries[694] = values[437];
            entries[695] = values[624];
            entries[698] = values[526];
            entries[699] = values[464];
            entries[700] = values[25];
            entries[701] = values[165];
            entries[704] = values[452];
            entries[705] = values[441];
            entries[712] = values[317];
            entries[713] = values[79];
            entries[718] = values[103];
            entries[719] = values[611];
            entries[722] = values[183];
            entries[723] = values[366];
            entries[724] = values[51];
            entries[725] = values[490];
            entries[728] = values[153];
            entries[729] = values[235];
            entries[732] = values[531];
            entries[733] = values[117];
            entries[734] = values[303];
            entries[735] = values[636];
            entries[736] = values[619];
            entries[737] = values[528];
            entries[744] = values[461];
            entries[745] = values[521];
            entries[746] = values[591];
            entries[747] = values[513];
            entries[748] = values[97];
            entries[749] = values[438];
            entries[750] = values[628];
            entries[751] = values[533];
            entries[754] = values[168];
            entries[755] = values[502];
            entries[758] = values[261];
            entries[759] = values[509];
            entries[764] = values[248];
            entries[765] = values[381];
            entries[766] = values[554];
            entries[767] = values[516];
            entries[774] = values[267];
            entries[775] = values[80];
            entries[776] = values[563];
            entries[777] = values[217];
            entries[778] = values[28];
            entries[779] = values[357];
            entries[780] = values[569];
            entries[781] = values[447];
            entries[782] = values[417];
            entries[783] = values[597];
            entries[786] = values[0];
            entries[787] = values[125];
            entries[788] = values[39];
            entries[789] = values[394];
            entries[792] = values[336];
            entries[793] = values[219];
            entries[794] = values[377];
            entries[795] = values[583];
            entries[796] = values[49];
            entries[797] = values[241];
            entries[800] = values[256];
            entries[801] = values[286];
            entries[802] = values[160];
            entries[803] = values[38];
            entries[806] = values[483];
            entries[807] = values[222];
            entries[810] = values[300];
            entries[811] = values[62];
            entries[822] = values[522];
            entries[823] = values[329];
            entries[826] = values[433];
            entries[827] = values[580];
            entries[828] = values[494];
            entries[829] = values[601];
            entries[838] = values[104];
            entries[839] = values[579];
            entries[842] = values[637];
            entries[843] = values[491];
            entries[844] = values[363];
            entries[845] = values[105];
            entries[846] = values[225];
            entries[847] = values[279];
            entries[862] = values[16];
            entries[863] = values[503];
            entries[864] = values[428];
            entries[865] = values[53];
            entries[868] = values[292];
            entries[869] = values[179];
            entries[872] = values[632];
            entries[873] = values[275];
            entries[878] = values[76];
            entries[879] = values[143];
            entries[880] = values[32];
            entries[881] = values[562];
            entries[886] = values[596];
            entries[887] = values[571];
            entries[890] = values[83];
            entries[891] = values[73];
            entries[896] = values[257];
            entries[897] = values[191];
            entries[902] = values[84];
            entries[903] = values[458];
            entries[908] = values[326];
            entries[909] = values[584];
            entries[912] = values[460];
            entries[913] = new String[]{values[312], values[592]};
            entries[914] = values[131];
            entries[915] = values[520];
            entries[916] = values[276];
            entries[917] = values[99];
            entries[924] = values[333];
            entries[925] = values[203];
            entries[926] = values[216];
            entries[927] = values[463];
            entries[940] = values[418];
            entries[941] = values[498];
            entries[942] = values[471];
            entries[943] = values[22];
            entries[944] = values[20];
            entries[945] = values[163];
            entries[946] = values[330];
            entries[947] = values[144];
            entries[956] = values[586];
            entries[957] = values[409];
            entries[958] = values[259];
            entries[959] = values[508];
            entries[960] = values[77];
            entries[961] = values[100];
            entries[966] = values[196];
            entries[967] = values[537];
            entries[974] = values[311];
            entries[975] = values[585];
            entries[976] = values[170];
            entries[977] = values[451];
            entries[978] = values[465];
            entries[979] = values[514];
            entries[994] = values[161];
            entries[995] = values[382];
            entries[1006] = values[337];
            entries[1007] = values[72];
            entries[1010] = values[139];
            entries[1011] = values[3];
            entries[1014] = values[68];
            entries[1015] = values[590];
            entries[1038] = values[263];
            entries[1039] = new String[]{values[361], values[187]};
            entries[1042] = values[623];
            entries[1043] = values[133];
            entries[1046] = values[59];
            entries[1047] = values[224];
            entries[1048] = values[501];
            entries[1049] = values[638];
            entries[1050] = values[71];
            entries[1051] = values[455];
            entries[1052] = values[393];
            entries[1053] = values[297];
            entries[1058] = values[620];
            entries[1059] = values[262];
            entries[1064] = values[6];
            entries[1065] = values[74];
            entries[1066] = values[633];
            entries[1067] = values[456];
            entries[1074] = values[346];
            entries[1075] = values[266];
            entries[1076] = values[546];
            entries[1077] = values[442];
            entries[1078] = values[193];
            entries[1079] = values[328];
            entries[1080] = values[625];
            entries[1081] = values[223];
            entries[1086] = values[415];
            entries[1087] = values[355];
            entries[1090] = values[264];
            entries[1091] = values[416];
            entries[1092] = values[640];
            entries[1093] = values[18];
            entries[1102] = values[589];
            entries[1103] = values[574];
            entries[1104] = values[577];
            entries[1105] = values[41];
            entries[1116] = values[233];
            entries[1117] = values[634];
            entries[1122] = values[507];
            entries[1123] = values[304];
            entries[1126] = values[155];
            entries[1127] = values[556];
            entries[1130] = values[283];
            entries[1131] = values[347];
            entries[1144] = values[518];
            entries[1145] = values[430];
            entries[1150] = values[186];
            entries[1151] = values[169];
            entries[1152] = values[535];
            entries[1153] = values[459];
            entries[1158] = values[612];
            entries[1159] = values[482];
            entries[1162] = values[479];
            entries[1163] = values[244];
            entries[1164] = values[486];
            entries[1165] = values[434];
            entries[1178] = values[423];
            entries[1179] = values[109];
            entries[1182] = values[134];
            entries[1183] = values[272];
            entries[1186] = values[184];
            entries[1187] = values[148];
            entries[1192] = values[13];
            entries[1193] = values[251];
            entries[1200] = values[42];
            entries[1201] = values[344];
            entries[1202] = values[175];
            entries[1203] = values[96];
            entries[1206] = values[121];
            entries[1207] = values[64];
            entries[1208] = values[397];
            entries[1209] = values[281];
            entries[1210] = values[7];
            entries[1211] = new String[]{values[321], values[174]};
            entries[1212] = values[411];
            entries[1213] = values[36];
            entries[1218] = values[487];
            entries[1219] = values[419];
            entries[1220] = values[172];
            entries[1221] = values[544];
            entries[1224] = values[194];
            entries[1225] = values[372];
            entries[1228] = values[201];
            entries[1229] = values[138];
            entries[1230] = values[268];
            entries[1231] = values[221];
            entries[1234] = values[250];
            entries[1235] = values[123];
            entries[1244] = values[93];
            entries[1245] = values[60];
            entries[1248] = values[252];
            entries[1249] = values[473];
            entries[1258] = values[290];
            entries[1259] = values[557];
            entries[1260] = values[614];
            entries[1261] = values[66];
            entries[1262] = values[429];
            entries[1263] = values[294];
            entries[1282] = values[609];
            entries[1283] = values[485];
            entries[1286] = values[379];
            entries[1287] = values[401];
            entries[1288] = values[291];
            entries[1289] = values[360];
            entries[1290] = values[277];
            entries[1291] = values[234];
            entries[1294] = values[627];
            entries[1295] = new String[]{values[67], values[265]};
            entries[1298] = values[239];
            entries[1299] = values[110];
            entries[1308] = values[162];
            entries[1309] = values[581];
            entries[1310] = values[145];
            entries[1311] = values[253];
            entries[1312] = values[354];
            entries[1313] = values[564];
            entries[1314] = values[157];
            entries[1315] = values[606];
            entries[1320] = values[466];
            entries[1321] = values[587];
            entries[1324] = values[492];
            entries[1325] = values[635];
            entries[1326] = values[287];
            entries[1327] = values[445];
            entries[1334] = values[630];
            entries[1335] = values[2];
            entries[1338] = values[399];
            entries[1339] = values[603];
            entries[1340] = values[610];
            entries[1341] = values[334];
            entries[1344] = values[341];
            entries[1345] = values[107];
            entries[1346] = values[118];
            entries[1347] = values[10];
            entries[1350] = values[431];
            entries[1351] = values[166];
            entries[1352] = values[164];
            entries[1353] = new String[]{values[480], values[296]};
            entries[1358] = values[523];
            entries[1359] = values[137];
            entries[1372] = values[192];
            entries[1373] = values[405];
            entries[1374] = values[37];
            entries[1375] = values[617];
            entries[1376] = values[358];
            entries[1377] = values[128];
            entries[1392] = values[453];
            entries[1393] = values[626];
            entries[1394] = values[181];
            entries[1395] = values[362];
            entries[1398] = values[190];
            entries[1399] = values[19];
            entries[1400] = values[332];
            entries[1401] = values[621];
            entries[1412] = values[309];
            entries[1413] = values[565];
            entries[1414] = values[550];
            entries[1415] = values[237];
            entries[1422] = values[227];
            entries[1423] = values[208];
            entries[1428] = values[14];
            entries[1429] = values[641];
            entries[1430] = values[573];
            entries[1431] = values[446];
            entries[1432] = values[173];
            entries[1433] = values[180];
            entries[1440] = values[424];
            entries[1441] = values[158];
            table = entries;
            break outer;
          }
          default:
            decoded[count++] = value;
            if ((pos += chunkLength) < length) {
              chunkLength = encoded.charAt(pos);
              continue outer;
            }
            encoded = "";
            length = "".length();
            chunkLength = '\u0007';
            pos = -1;
            break;
        }
        key = 5;
        pos++;
        chunk = encoded.substring(pos, pos + chunkLength);
        stage = 0;
      }
    }
  }
  public static final String[] get_msgid_plural_table() {
          return new String[] {
            strings[639],
            strings[55],
            strings[511],
            strings[11],
            strings[295],
            strings[566],
            strings[474],
            strings[622],
            strings[548],
          };
        }
        
                public Object lookup(final String key) {
                  // Clearing the sign bit keeps the remainders below non-negative, so both the
                  // slot and the step stay in range.
                  int hash_val = key.hashCode() & 0x7fffffff;
                  // The table holds 721 key/value pairs, key at the even index and value right
                  // after it; a hash of 1000 starts at slot 279, index 558.
                  int idx = (hash_val % 721) << 1;
                  {
                    Object found = table[idx];
                    if (found == null)
                      return null;
                    if (key.equals(found)) // quick check
                      return table[idx + 1];
                  }
                  // The probe step is even, from 2 to 1438, so it always lands on a key index; a
                  // hash of 1000 steps by 564.
                  int r = ((hash_val % 719) + 1) << 1;
                  for (;;) {
                    idx += r;
                    if (idx >= 1442)
                      idx -= 1442;
                    Object found = table[idx];
                    if (found == null)
                      return null;
                    if (key.equals(found))
                      return table[idx + 1];
                  }
                }
        
                public Object handleGetObject(final String key) throws MissingResourceException {
                  Object found = lookup(key);
                  // Plural entries are stored as String arrays, and plain lookup returns their
                  // first form.
                  if (found instanceof String[]) {
                    return ((String[])found)[0];
                  } else {
                    return found;
                  }
                }
        
                public Enumeration getKeys() {
                  return new Enumeration<Object>() {
                    private int idx = 0;
                    {
                      String guard = Messages_zh_CN.XmlUtilExa();
                      while (idx < 1442 && table[idx] == null) {
                        idx += 2;
                        if (guard == null)
                          break;
                      }
                    }
        
                    public boolean hasMoreElements() {
                      return (idx < 1442);
                    }
        
                    public Object nextElement() {
                      Object key = table[idx];
                      do idx += 2; while (idx < 1442 && table[idx] == null);
                      return key;
                    }
                  };
                }
        
                public ResourceBundle getParent() {
                  return parent;
                }

                /**
                 * Gives the plural form index: 1 yields 0, and any other count, 0 included, yields
                 * 1.
                 */
                public static long pluralEval(long arg) {
                  return arg != 1 ? 1 : 0;
                }

                private static char[] toChars(String str) {
                  char[] chars = str.toCharArray();
                  if (chars.length < 2) chars[0] ^= 0x56;
                  return chars;
                }

                // XOR-decodes the characters in place with the delta and a 7-value repeating key
                private static String decodeString(int delta, char[] A) {
                  for (int i = A.length; i > 0; i--) A[i - 1] ^= delta ^ switch((i - 1) % 7) {
                    case 0 -> 0x3E;
                    case 1 -> 0x15;
                    case 2 -> 0x18;
                    case 3 -> 0x09;
                    case 4 -> 0x1A;
                    case 5 -> 0x05;
                    default -> 0x56;
                  };
                  // Interning makes equal decoded strings share one instance.
                  return new String(A).intern();
                }
        
}
