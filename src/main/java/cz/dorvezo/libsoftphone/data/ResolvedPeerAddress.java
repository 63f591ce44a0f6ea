package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * An address the user typed or a contact holds, resolved the way calls and messages use it: a phone number loses its
 * separators (an international "00" prefix becomes "+"), a SIP address stays as it is. For an international number the
 * country follows from its calling code (ITU-T E.164), which also splits it for reading.
 */
public class ResolvedPeerAddress implements AutoCloseable {
	/** Country calling codes and the IOC code of their country. */
	private static final String CALLING_CODES = "20=EGY,211=SSD,212=MAR,213=ALG,216=TUN,218=LBA,220=GAM,221=SEN,222=MTN,"
			+ "223=MLI,224=GUI,225=CIV,226=BUR,227=NIG,228=TOG,229=BEN,230=MRI,231=LBR,232=SLE,233=GHA,234=NGR,235=CHA,"
			+ "236=CAF,237=CMR,238=CPV,239=STP,240=GEQ,241=GAB,242=CGO,243=COD,244=ANG,245=GBS,248=SEY,249=SUD,250=RWA,"
			+ "251=ETH,252=SOM,253=DJI,254=KEN,255=TAN,256=UGA,257=BDI,258=MOZ,260=ZAM,261=MAD,263=ZIM,264=NAM,265=MAW,"
			+ "266=LES,267=BOT,268=SWZ,269=COM,27=RSA,291=ERI,297=ARU,30=GRE,31=NED,32=BEL,33=FRA,34=ESP,351=POR,352=LUX,"
			+ "353=IRL,354=ISL,355=ALB,356=MLT,357=CYP,358=FIN,359=BUL,36=HUN,370=LTU,371=LAT,372=EST,373=MDA,374=ARM,"
			+ "375=BLR,376=AND,377=MON,378=SMR,380=UKR,381=SRB,382=MNE,383=KOS,385=CRO,386=SLO,387=BIH,389=MKD,39=ITA,"
			+ "40=ROU,41=SUI,420=CZE,421=SVK,423=LIE,43=AUT,44=GBR,45=DEN,46=SWE,47=NOR,48=POL,49=GER,501=BIZ,502=GUA,"
			+ "503=ESA,504=HON,505=NCA,506=CRC,507=PAN,509=HAI,51=PER,52=MEX,53=CUB,54=ARG,55=BRA,56=CHI,57=COL,58=VEN,"
			+ "591=BOL,592=GUY,593=ECU,595=PAR,597=SUR,598=URU,60=MAS,61=AUS,62=INA,63=PHI,64=NZL,65=SGP,66=THA,670=TLS,"
			+ "673=BRU,674=NRU,675=PNG,676=TGA,677=SOL,678=VAN,679=FIJ,680=PLW,685=SAM,686=KIR,688=TUV,691=FSM,692=MHL,"
			+ "7=RUS,81=JPN,82=KOR,84=VIE,850=PRK,852=HKG,855=CAM,856=LAO,86=CHN,880=BAN,886=TPE,90=TUR,91=IND,92=PAK,"
			+ "93=AFG,94=SRI,95=MYA,960=MDV,961=LBN,962=JOR,963=SYR,964=IRQ,965=KUW,966=KSA,967=YEM,968=OMA,970=PLE,"
			+ "971=UAE,972=ISR,973=BRN,974=QAT,975=BHU,976=MGL,977=NEP,98=IRI,992=TJK,993=TKM,994=AZE,995=GEO,996=KGZ,"
			+ "998=UZB,1=USA";
	/** Area codes of the North American plan (+1) that are not the United States'. */
	private static final String NANP_AREAS = "204=CAN,226=CAN,236=CAN,249=CAN,250=CAN,263=CAN,289=CAN,306=CAN,343=CAN,"
			+ "354=CAN,365=CAN,367=CAN,368=CAN,382=CAN,403=CAN,416=CAN,418=CAN,428=CAN,431=CAN,437=CAN,438=CAN,450=CAN,"
			+ "468=CAN,474=CAN,506=CAN,514=CAN,519=CAN,548=CAN,579=CAN,581=CAN,584=CAN,587=CAN,604=CAN,613=CAN,639=CAN,"
			+ "647=CAN,672=CAN,683=CAN,705=CAN,709=CAN,742=CAN,753=CAN,778=CAN,780=CAN,782=CAN,807=CAN,819=CAN,825=CAN,"
			+ "867=CAN,873=CAN,879=CAN,902=CAN,905=CAN,242=BAH,246=BAR,268=ANT,284=IVB,340=ISV,345=CAY,441=BER,473=GRN,"
			+ "658=JAM,876=JAM,671=GUM,684=ASA,758=LCA,767=DMA,784=VIN,787=PUR,939=PUR,809=DOM,829=DOM,849=DOM,868=TTO,"
			+ "869=SKN";

	/**
	 * Keys keep any leading digits exactly as written, for example "1", "7" or "420".
	 */
	@NonNull private static final Map<String, String> sCountries = parse(CALLING_CODES);
	@NonNull private static final Map<String, String> sNanpAreas = parse(NANP_AREAS);

	@NonNull private final String mCanonical;
	@Nullable private final String mCallingCode;

	public ResolvedPeerAddress(@Nullable String address) {
		// A null address is treated like an empty one, and surrounding whitespace is dropped
		// before anything else.
		mCanonical = canonical(address == null ? "" : address.trim());
		mCallingCode = callingCode(mCanonical);
	}

	@NonNull
	private static Map<String, String> parse(@NonNull String table) {
		Map<String, String> map = new HashMap<>();
		// Every entry needs an "="; one without it throws while the class loads. A repeated key
		// keeps its last value.
		for (String pair : table.split(",")) {
			String[] parts = pair.split("=");
			map.put(parts[0], parts[1]);
		}
		return map;
	}

	@NonNull
	private static String canonical(@NonNull String address) {
		// A "tel:" prefix is dropped only when the rest is a number; otherwise the whole address
		// is kept, prefix included.
		String user = address.startsWith("tel:") ? address.substring(4) : address;
		// Anything with letters or other characters, such as a SIP address, is returned unchanged.
		// So is a string of separators with no digits.
		if (!user.matches("\\+?[\\d\\s()./-]+") || user.replaceAll("\\D", "").isEmpty()) return address;
		String digits = user.replaceAll("\\D", "");
		// "tel:+420 601 234 567" gives "+420601234567".
		if (user.startsWith("+")) return "+" + digits;
		// "00420601234567" gives "+420601234567"; a bare "00" stays "00", and a number without "+"
		// or "00" keeps only its digits.
		return digits.startsWith("00") && digits.length() > 2 ? "+" + digits.substring(2) : digits;
	}

	/** The calling code that the international number starts with, or null. */
	@Nullable
	private static String callingCode(@NonNull String canonical) {
		if (!canonical.startsWith("+")) return null;
		// Tries one, two and then three digits, and the shortest match wins, so the table must
		// stay prefix-free. Adding "42" would hide "420". The bound keeps substring inside the
		// string, so "+420" still yields "420".
		for (int length = 1; length <= 3 && length < canonical.length(); length++) {
			String code = canonical.substring(1, 1 + length);
			if (sCountries.containsKey(code)) return code;
		}
		return null;
	}

	/** The address calls and messages go to. */
	@NonNull
	public String get() {
		return mCanonical;
	}

	/** The address for reading: an international number with its calling code set apart ("+420 601234567"). */
	@NonNull
	public String getHumanReadable() {
		// When the number is no longer than its code ("+420"), there is nothing to set apart and
		// it is returned whole.
		if (mCallingCode == null || mCanonical.length() <= mCallingCode.length() + 1) return mCanonical;
		return "+" + mCallingCode + " " + mCanonical.substring(mCallingCode.length() + 1);
	}

	/** The IOC code of the number's country ("CZE"), or null when the number does not tell it. */
	@Nullable
	public String getCountryOlympicCode() {
		if (mCallingCode == null) return null;
		// +1 is shared by several countries: the three digits after it are the area code, and
		// "+14165550100" looks up "416" and gives CAN. Area codes not in the table fall through to
		// USA.
		if ("1".equals(mCallingCode) && mCanonical.length() >= 5) {
			String area = sNanpAreas.get(mCanonical.substring(2, 5));
			if (area != null) return area;
		}
		// Within +7, a next digit of 6 or 7 gives KAZ ("+77…"); other digits fall through to RUS.
		if ("7".equals(mCallingCode) && mCanonical.length() >= 3 && (mCanonical.charAt(2) == '6' || mCanonical.charAt(2) == '7')) {
			return "KAZ";
		}
		return sCountries.get(mCallingCode);
	}

	@Override
	public void close() {
	}
}
