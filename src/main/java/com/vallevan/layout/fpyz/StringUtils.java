/*
 * Static helpers that turn noisy text into digit and letter strings by stripping spaces and
 * punctuation, swapping look-alike characters (such as b to 6 or O to 0) and trimming results to
 * fixed lengths. Lookup maps filled in static initialisers decide which single characters getNC
 * and the digit-only filters keep. verifiyNSRSBH takes a two-character prefix from a second code
 * and hands it to filterNSRSBH, which uses it to find where the identifier starts and to pad or
 * cut it; getNsrsbh uses a prefix the same way. Other helpers test formats with regular
 * expressions or parsing, read numbers and amounts, split underscore-separated codes, and search
 * or delete files by name prefix.
 */
package com.vallevan.layout.fpyz;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Characters getNC keeps; each key maps to itself and only presence is checked.
	 */
	private static final Map ncParam = new HashMap();
	static
	{
		// Codes 48 to 122 minus 58 to 64 and 91 to 96 leave the ASCII digits, A to Z and a to z;
		// the second loop re-puts the digits, which changes nothing.
		for(int i = 48; i <= 122; ++i){
			if(((i<58||i>64)&&(i<91||i>96)))
			    ncParam.put(String.valueOf((char)i), String.valueOf((char)i));
		}
		for(int i = 0;i <10;i++){
			ncParam.put(i+"",i+"");
		}
	}
	/**
	 * Digits 0 to 9, the allowed set for the digit-only filters.
	 */
	private static final Map param = new HashMap();
	static
	{
		for(int i = 0;i <10;i++){
			param.put(i+"",i+"");
		}
	}

	/**
	 * Digits plus x and l in either case, mapped to uppercase X and L.
	 */
	private static final Map nsrsbhParam = new HashMap();
	static
	{
		for(int i = 0;i <10;i++){
			nsrsbhParam.put(i+"",i+"");
		}
		nsrsbhParam.put("x","X");
		nsrsbhParam.put("X","X");
		nsrsbhParam.put("l","L");
		nsrsbhParam.put("L","L");
	}
	/**
	 * 去除非nc信息
	 * @param str
	 * @return
	 */
	public static String getNC(String str){
		String _str = str;
		_str = _str.replace(" ", "");
		// Each disallowed character is removed everywhere by replace, and i is reset to -1 so the
		// scan restarts at index 0 of the shorter string.
		for(int i=0;i<_str.length();i++){
			String index=_str.substring(i, i+1);
			if(ncParam.get(index)==null){
				_str = _str.replace(index, "");
				i=-1;
			}
		}
		return _str;
	}
	/**
	 * 去除非数字信息
	 * @param fpdm
	 * @return
	 */
	public static String verifiyFPDM(String fpdm){
		String _fpdm = fpdm;
		_fpdm = _fpdm.replace(" ", "");
		for(int i=0;i<_fpdm.length();i++){
			String index=_fpdm.substring(i, i+1);
			// While the cleaned string is longer than 3 and begins with 151, nothing is removed;
			// the test runs on the shrinking string, so removals made before it began with 151
			// stay.
			if(_fpdm.length()>3&&_fpdm.startsWith("151")){
				if("A".equals(index.toUpperCase())){
				}
			}else if(param.get(index)==null){
				_fpdm = _fpdm.replace(index, "");
				i=-1;
			}
		}
		return _fpdm;
	}
	/**
	 * Collects at most 21 digits and, when there are more than 12, keeps 12: the first 12 if the
	 * first digit is 1 or 2, else digits 2 to 13, so 0123456789012345 gives 123456789012.
	 */
	public static String verifiyDM(String fpdm,int len){
		String str="";
		String _fpdm = fpdm;
		_fpdm = _fpdm.replace(" ", "");
		for(int i=0;i<_fpdm.length();i++){
			String index=_fpdm.substring(i, i+1);
			if(param.get(index)!=null){
				str+=index;
			}
			if(str.length()>20){
				break;
			}
		}
		if(str.length()>12){
			if(str.substring(0, 1).equals("1")||str.substring(0, 1).equals("2")){
				str=str.substring(0, 12);
			}else{
				str=str.substring(1, 13);
			}
		}
		return str;
	}
	/**
	 * 去除增值税发票非数字信息fpdm、fphm
	 * @param fpdm
	 * @return
	 */
	public static String verifiyZZSFPFPHM(String fpdm){
		String _fpdm = fpdm;
		_fpdm = _fpdm.replace(" ", "");
		_fpdm = _fpdm.replace("b", "6");
		for(int i=0;i<_fpdm.length();i++){
			String index=_fpdm.substring(i, i+1);
			if(param.get(index)==null){
				_fpdm = _fpdm.replace(index, "");
				i=-1;
			}
		}
		return _fpdm;
	}
	/**
	 * 处理纳税人识别号
	 * @param nsrsbh
	 * @param fpdm
	 * @return
	 */
	public static String verifiyNSRSBH(String nsrsbh,String fpdm){
		String _fpdm = nsrsbh;
		_fpdm = _fpdm.replace(" ", "");
		_fpdm = _fpdm.replace(":", "");
		_fpdm = _fpdm.replace(",", "1");
		_fpdm = _fpdm.replace("l", "1");
		_fpdm = _fpdm.replace("i", "1");
		_fpdm = _fpdm.replace("t", "1");
		_fpdm = _fpdm.replace("!", "1");
		_fpdm = _fpdm.replace("！", "1");
		_fpdm = _fpdm.replace("O", "0");
		_fpdm = _fpdm.replace("C", "0");
		_fpdm = _fpdm.replace("G", "0");
		_fpdm = _fpdm.replace("^", "X");
		String pre="";
		// The prefix is the first two characters of a 10-character fpdm or characters two and
		// three of a 12-character one; any other length leaves it empty, and filterNSRSBH then
		// returns the cleaned text unchanged.
		if(fpdm!=null&&!fpdm.equals("")&&fpdm.length()==10){
			pre =fpdm.substring(0,2);
		}else if(fpdm!=null&&!fpdm.equals("")&&fpdm.length()==12){
			pre =fpdm.substring(1,3);
		}
		return StringUtils.filterNSRSBH(_fpdm,pre);
	}
	/**
	 * 根据发票代码截取纳税人识别号
	 * @param nsrsbh
	 * @param pre
	 * @return
	 */
	public static String getNsrsbh(String nsrsbh,String pre){
		String _fpdm = nsrsbh;
		// With an empty pre, indexOf returns 0 and the whole text is kept; startsWith("") is
		// always true, so no padding below applies either.
		int idx = _fpdm.indexOf(pre);
		if(idx>=0){
			_fpdm = _fpdm.substring(idx);
		}
		_fpdm = _fpdm.replace(" ", "");
		_fpdm = _fpdm.replace(":", "");
		String result = "";
		int n=0;
		// X in either case is appended and ends the scan at 18 characters, then also fails
		// parseInt as a non-digit; digits are counted in n, and a non-digit after 18 digits, or CR
		// or LF once something is collected, stops the scan.
		for(int i=0;i<_fpdm.length();i++){
			String index = _fpdm.substring(i,i+1);
			if(index.toUpperCase().equals("X")){
				result += index;
				if(result.length()>=18){
					break;
				}
			}
			try{
				Integer.parseInt(index);
				result += index;
				n++;
			}catch(Exception e){
				if(n>=18){
					break;
				}
			}
			if(result.length()>0&&(index.equals("\r")||index.equals("\n"))){
				break;
			}
		}
		// Padding runs in order on the current length: 17, 16 and 15 grow to 18, and 14, 13 and 12
		// to 15, from the front of pre; pre 44 with 0123456789012345 gives 440123456789012345. The
		// 15 and 12 cases need pre of at least two characters.
		if(result.length()==17&&!result.startsWith(pre)&&pre.length()>0){
			result = pre.substring(0,1)+result;
		}
		if(result.length()==16&&!result.startsWith(pre)&&pre.length()>1){
			result = pre.substring(0, 2)+result;
		}
		if(result.length()==15&&!result.startsWith(pre)){
			if(pre.length()>2){
				result = pre.substring(0, 3)+result;
			}else{
				result = pre.substring(0, 2)+"0"+result;
			}
		}
		if(result.length()==14&&!result.startsWith(pre)&&pre.length()>0){
			result = pre.substring(0,1)+result;
		}
		if(result.length()==13&&!result.startsWith(pre)&&pre.length()>1){
			result = pre.substring(0, 2)+result;
		}
		if(result.length()==12&&!result.startsWith(pre)){
			if(pre.length()>2){
				result = pre.substring(0, 3)+result;
			}else{
				result = pre.substring(0, 2)+"0"+result;
			}
		}
		int index =result.indexOf(pre);
		if(index>=0){
			result = result.substring(index);
		}
		return result;
	}
	/**
	 * 过滤金额
	 * @param jestr
	 * @param minJE
	 * @param maxJE
	 * @return
	 */
	public static String filterJE(String jestr,Integer minJE,Integer maxJE){
		String _je = jestr;
		String result ="";
		Float je = 0f;
		_je = _je.replace(" ", "");
		_je = _je.replace(":", "");
		_je = _je.replace("i", "1");
		_je = _je.replace("!", "1");
		_je = _je.replace("！", "1");
		_je = _je.replace(",", ".");
		String index = "";
		int no_number = 0;
		// Digits and dots are gathered; a lone character before a non-digit is dropped, and a
		// non-digit after two or more ends the scan, so Y12,50元 yields 12.50.
		for(int i=0;i<_je.length();i++){
			index = _je.substring(i,i+1);
			if(isNumber(index)||index.equals(".")){
				result +=index;
				no_number = 0;
			}else{
				if(result.length()>1){
					break;
				}else{
					result="";
				}
				no_number+=1;
			}
			if(result!=null&&result.length()>3&&no_number>2){
				break;
			}
		}
		try{
			je = Float.valueOf(result);
		}catch(Exception e){
			je = 0f;
		}
		// Keeps the text only when minJE < value <= maxJE; unparsable text counts as 0.
		if(!(je>minJE.intValue()&&je<=maxJE.intValue())){
			result="";
		}
		return result;
	}
	/**
	 * 处理纳税人识别号
	 * @param nsrsbh
	 * @return
	 */
	public static String filterNSRSBH(String nsrsbh,String pre){
		String result ="";
		// Short prefixes or texts under 10 characters come back as given, without the
		// substitutions below; null nsrsbh returns null.
		if(pre==null||pre.length()<2){
			return nsrsbh;
		}
		if(nsrsbh==null||nsrsbh.length()<10){
			return nsrsbh;
		}
		String _nsrsbh = nsrsbh;
		_nsrsbh = _nsrsbh.replace(" ", "");
		_nsrsbh = _nsrsbh.replace(":", "");
		_nsrsbh = _nsrsbh.replace("i", "1");
		_nsrsbh = _nsrsbh.replace("!", "1");
		_nsrsbh = _nsrsbh.replace("！", "1");
		_nsrsbh = _nsrsbh.replace("^", "X");
		String index = "";
		String code = null;
		int num = 0;
		int no_String_Number = 0;
		// Keeps only uppercase letters and digits, so lowercase is dropped; once more than 7 are
		// kept, three rejected characters in a row end the scan.
		for(int i=0;i<_nsrsbh.length();i++){
			index = _nsrsbh.substring(i,i+1);
			if(isStringOrNumber(index)){
				result +=index;
				no_String_Number = 0;
			}else{
				no_String_Number+=1;
			}
			if(result!=null&&result.length()>7&&no_String_Number>2){
				break;
			}
		}
		if(result.length()<6){
			return result;
		}
		// Only the first 2 two-character windows are searched, or 4 when over 15 characters were
		// kept; with at least 6 characters every window fits.
		int for_i=2;
		if(result.length()>15){
			for_i = 4;
		}
		for(int i=0;i<for_i;i++){
			index = result.substring(i,i+2);
			num = 0;
			try{
				num = Integer.parseInt(index);
			}catch(Exception e){

			}
			// parseInt(pre) throws if pre is not numeric; a window that fails to parse counts as
			// 0.
			if(num==Integer.parseInt(pre)){
				code = index;
				break;
			}
		}
		if(code==null){
			// The second pass also accepts a window valued 11 to 15, 21 to 23, 31 to 37, 41 to 46,
			// 50 to 54 or 61 to 65.
			for(int i=0;i<for_i;i++){
				index = result.substring(i,i+2);
				num = 0;
				try{
					num = Integer.parseInt(index);
				}catch(Exception e){

				}
				if(num==Integer.parseInt(pre)){
					code = index;
					break;
				}else if((num>10&&num<16)||(num>20&&num<24)||(num>30&&num<38)||(num>40&&num<47)||(num>49&&num<55)||(num>60&&num<66)){
					code = index;
					break;
				}
			}
		}
		if(code!=null){
			// The text restarts at the first occurrence of the matched window; above 18 characters
			// an L just before it is kept.
			String tempresult = result.substring(result.indexOf(code),result.length());
			if(result.length()>18){
				int i = result.indexOf(code);
				if(i>0){
					if(result.substring(i-1,i).equals("L")){
						result="L"+tempresult;
					}else{
						result=tempresult;
					}
				}else{
					result=tempresult;
				}
			}else{
				result=tempresult;
			}
			if(result.length()>20){
				result=result.substring(0,20);
			}
		}else{
			// Without a match, 13 characters get the whole prefix and 14 get its first character,
			// both giving 15.
			if(result.length()==13&&!result.substring(0,2).equals(pre)){
				result=pre+result;
			}else if(result.length()==14&&!result.substring(0,1).equals(pre.substring(0,1))){
				result=pre.substring(0,1)+result;
			}
		}
		if(result.length()>25){
			result = result.substring(0,25);
		}
		// Over 15 characters is cut to 15 unless 18, 19 or 20 long; with prefix 44,
		// No:44030012345678AB keeps N44030012345678AB, matches 44 in the second window and ends as
		// 44030012345678A.
		if(result.length()>15&&result.length()!=18&&result.length()!=19&&result.length()!=20){
			result = result.substring(0,15);
		}
		if(result.length()==14){
			result=result+"X";
		}
		index = "";
		int num_st = 0;
		for(int i=0;i<result.length();i++){
			index = result.substring(i,i+1);
			if(isString(index)){
				num_st+=1;
			}
		}
		// More than 3 letters in the final text empties it.
		if(num_st>3){
			result="";
		}
		return result;
	}
	/**
	 * Turns b into 6, keeps digits and caps at 8, so No:0b12 3456789 gives 06123456.
	 */
	public static String verifiyFPHM(String fphm){
		String result ="";
		fphm = fphm.replace(" ", "");
		fphm = fphm.replace(":", "");
		fphm = fphm.replace("b", "6");
		for(int i=0;i<fphm.length();i++){
			String index = fphm.substring(i,i+1);
			if(isNumber(index)){
				result += index;
			}
		}
		if(result.length()>8){
			result = result.substring(0,8);
		}
		return result;
	}
	public static boolean isdd(String str){
		// matches() needs the whole text to fit, so only two characters pass: 17 does, 18 and 170
		// don't.
		Pattern pattern = Pattern.compile("^[1-9][0-7]");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	/**
	 * Keeps each character Integer.parseInt accepts alone, which drops signs and letters.
	 */
	public static String getNumber(String temp){
		String result = "";
		for(int i=0;i<temp.length();i++){
			String index = temp.substring(i,i+1);
			try{
				Integer.parseInt(index);
				result += index;
			}catch(Exception e){

			}
		}
		return result;
	}
	public static String getJE(String temp){
		String result = "";
		temp = temp.replace(" ", "");
		for(int i=0;i<temp.length();i++){
			String index = temp.substring(i,i+1);
			if(i>0&&index.equals(".")){
				result += index;
				continue;
			}
			try{
				Integer.parseInt(index);
				result += index;
			}catch(Exception e){
				// indexOf <= 0 means no dot yet or one at index 0; a separator after two or more
				// digits becomes the decimal point, so 12元34 gives 12.34.
				if(i>0&&result.indexOf(".")<=0){
					if(result.length()>1)
					result += ".";
				}
			}
		}
		// Text that is not a float, such as one with two dots, becomes empty.
		try{
			Float.valueOf(result);
		}catch(Exception e ){
			result = "";
		}
		// Cuts to two decimals, so 1234.5678 becomes 1234.56.
		if(result.indexOf(".")>0&&result.length()>=result.indexOf(".")+3){
			result = result.substring(0,result.indexOf(".")+3);
		}
		return result;
	}
	/**
	 * Long.valueOf accepts a leading sign, and null, empty or out-of-range text gives false.
	 */
	public static boolean isNumber(String str) {
		boolean type = true;
		try{
			Long.valueOf(str);
		}catch(Exception e ){
			type = false;
		}
		return type;
	}

	/**
	 * split drops trailing empty parts, so abc_ gives an empty code while _x gives code x and an
	 * empty getCodeId.
	 */
	public static String getCode (String str){
		String[] temps = str.split("_");
		String code = "";
		if(temps.length==2){
			code = temps[1];
		}
		return code;
	}
	public static String getCodeId (String str){
		String[] temps = str.split("_");
		String code = "";
		if(temps.length==2){
			code = temps[0];
		}
		return code;
	}
	/**
	 * 查看文件夹中是否存在subName开头的文件
	 * @param path
	 * @param subName
	 * @return
	 */
	public static boolean isExistStartFile(String path,String subName){
		// listFiles returns null for a path that is not a readable directory; the exception is
		// caught and printed and false returned, as for an empty directory.
		File directory = new File(path);
		try {
			File[] files = directory.listFiles();
			if(files.length>0){
				for(int i=0;i<files.length;i++){
					File file = files[i];
					if(file.getName().startsWith(subName)){
							return true;
					}
				}
			}else{
				return false;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return false;
	}

	/**
	 * Prints the canonical path, then deletes each entry whose name begins with subName; a null
	 * listFiles result is caught and printed.
	 */
	public static boolean deleteStartFile(String path,String subName){
		File directory = new File(path);
		try {
			System.out.println(directory.getCanonicalPath());
			File[] files = directory.listFiles();
			if(files.length>0){
				for(int i=0;i<files.length;i++){
					File file = files[i];
					if(file.getName().startsWith(subName)){
						// The method always returns true.
						file.delete();
					}
				}
				return true;
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return true;
	}
	/**
	 * 替换掉XML中回车换行
	 * @param myString
	 * @return
	 */
	public static String replaceCRLF(String myString) {
		String newString = myString;
		// Removes &nbsp; entities, tabs, CR and LF, then all spaces.
		Pattern CRLF = Pattern.compile("(&nbsp;|\t|\r\n|\r|\n|\n\r)");
		Matcher m = CRLF.matcher(myString);
		if (m.find()) {
			newString = m.replaceAll("");
		}
		return newString.replace(" ", "");
	}
	public static boolean isStringOrNumber(String str){
		// Only uppercase ASCII letters and digits; lowercase fails.
		Pattern pattern = Pattern.compile("^[A-Z0-9]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}
	public static boolean isString(String str){
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		Matcher matcher = pattern.matcher(str);
		return matcher.matches();
	}

	/**
	 * 检查日期是否为有效日期
	 * @param str
	 * @param formatStr
	 * @return
	 */
	public static boolean isValidDate(String str,String formatStr) {
		boolean convertSuccess=true;
		// setLenient(false) rejects fields like month 13; parse reads from the start, so trailing
		// text after a valid date passes, and a bad formatStr throws from the constructor outside
		// the try.
		SimpleDateFormat format = new SimpleDateFormat(formatStr);
		try {
			format.setLenient(false);
			format.parse(str);
		} catch (Exception e) {
			convertSuccess=false;
		}
		return convertSuccess;
	}


	public static String getPreKprq(String str){
		String temp = str;
		temp=temp.replace("曰" , "日");
		temp=temp.replace("\"", "-");
		temp=temp.replace("〇","0");
		return temp;
	}


	/**
	 * 正则表达式判断是否是单精度or双精度浮点数
	 * @param number
	 * @return
	 */
	public static boolean isFloatPointNumber(String number){
		String s = number.trim();
		// A dot is required: .5, -3.14 and 7. pass, while 5 and 1e3 fail.
		String pointPrefix = "(\\-|\\+){0,1}\\d*\\.\\d+";
		String pointSuffix = "(\\-|\\+){0,1}\\d+\\.";
		return s.matches(pointPrefix) || s.matches(pointSuffix) ? true : false;
	}



	public static void main(String[] args) {
		// Prints 1234567890abcABCEFGHIJK, the sample without punctuation.
		String str = "1234567890abcABC][;/EFG.,'[]HIJK";
		System.out.println(getNC(str));
	}

}
