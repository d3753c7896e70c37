/*
 * Plain holder for one event type record, with number fields such as typenum, enablenum and
 * volumenum and string fields such as packagename, eventname, soundurl, tag1, tag2 and xml, plus
 * date strings. Each getter returns its field and each setter assigns it, with no checks. desc,
 * param1, param2, param3 and detail have no accessors and are never set by either constructor, so
 * only code in the same package can reach them through field access.
 */
package info.selmevia.autotask;

public class DataEventType {
	int idpk; 
	String name;
	long typenum;
	long enablenum;
	String packagename;
	String eventname;
	String soundurl;
	long volumenum;
	String tag1;
	String tag2;
	String xml;
	String createdate;
	String modifydate;
	String desc;
	String param1;
	String param2;
	String param3;
	String detail;
	
	/**
	 * Starts at -1 in both constructors; nothing in this class reads or changes it.
	 */
	int selectedIndex = -1;
	
	/**
	 * Leaves every String field null and every long field 0, with selectedIndex still at -1.
	 */
	public DataEventType(){
		
	}

	/**
	 * Sets the thirteen fields that match its parameters; desc, param1, param2, param3 and detail
	 * stay null and selectedIndex stays at -1.
	 */
	public DataEventType(int idpk, String name, long typenum, long enablenum, String packagename, String eventname, String soundurl, long volumenum, String tag1, String tag2, String xml, String createdate, String modifydate) {
		this.idpk = idpk;
		this.name = name;
		this.typenum = typenum;
		this.enablenum = enablenum;
		this.packagename = packagename;
		this.eventname = eventname;
		this.soundurl = soundurl;
		this.volumenum = volumenum;
		this.tag1 = tag1;
		this.tag2 = tag2;
		this.xml = xml;
		this.createdate = createdate;
		this.modifydate = modifydate;
	}

	public void setIdpk(int idpk){
		this.idpk = idpk;
	}

	public int getIdpk(){
		return this.idpk;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	public void setTypenum(long typenum){
		this.typenum = typenum;
	}

	public long getTypenum(){
		return this.typenum;
	}

	public void setEnablenum(long enablenum){
		this.enablenum = enablenum;
	}

	public long getEnablenum(){
		return this.enablenum;
	}

	public void setPackagename(String packagename){
		this.packagename = packagename;
	}

	public String getPackagename(){
		return this.packagename;
	}

	public void setEventname(String eventname){
		this.eventname = eventname;
	}

	public String getEventname(){
		return this.eventname;
	}

	public void setSoundurl(String soundurl){
		this.soundurl = soundurl;
	}

	public String getSoundurl(){
		return this.soundurl;
	}
	
	public void setVolumenum(long volumenum){
		this.volumenum = volumenum;
	}

	public long getVolumenum(){
		return this.volumenum;
	}
	
	public void setTag1(String tag1){
		this.tag1 = tag1;
	}

	public String getTag1(){
		return this.tag1;
	}
	
	public void setTag2(String tag2){
		this.tag2 = tag2;
	}

	public String getTag2(){
		return this.tag2;
	}

	public void setXml(String xml){
		this.xml = xml;
	}
	
	public String getXml(){
		return this.xml;
	}
	
	public void setCreatedate(String createdate){
		this.createdate= createdate;
	}

	public String getCreatedate(){
		return this.createdate;
	}
	
	public void setModifydate(String modifydate){
		this.modifydate= modifydate;
	}

	public String getModifydate(){
		return this.modifydate;
	}

}
