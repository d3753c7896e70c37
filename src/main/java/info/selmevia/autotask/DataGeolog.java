/*
 * Plain holder for one geolog record: a position kept as longitude and latitude strings,
 * accuracynum and timenum as longs, and string fields for eventtype, name, provider, address,
 * content, eventid and tag, plus creation and modification date strings. Each getter returns its
 * field and each setter assigns it, with no conversion or validation. The fields are
 * package-private, so other classes in this package can also reach them directly.
 */
package info.selmevia.autotask;

public class DataGeolog {
	int idpk;
	String eventtype;
	String name;
	String longitude;
	String latitude;
	long accuracynum;
	String provider;
	long timenum;
	String address;
	String content;
	String eventid;
	String tag;
	String createdate;
	String modifydate;
	
	/**
	 * Leaves every String field null and both long fields 0, for callers that fill the object
	 * through the setters.
	 */
	public DataGeolog(){
		
	}

	/**
	 * Assigns all fourteen fields from the parameters of the same names, taking the values exactly
	 * as given.
	 */
	public DataGeolog(int idpk, String eventtype, String name, String longitude, String latitude, long accuracynum, String provider, long timenum, String address, String content, String eventid, String tag, String createdate, String modifydate) {
		this.idpk = idpk;
		this.eventtype = eventtype;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracynum = accuracynum;
		this.provider = provider;
		this.timenum = timenum;
		this.address = address;
		this.content = content;
		this.eventid = eventid;
		this.tag = tag;
		this.createdate = createdate;
		this.modifydate = modifydate;
	}

	public void setIdpk(int idpk){
		this.idpk = idpk;
	}

	public int getIdpk(){
		return this.idpk;
	}

	public void setEventtype(String eventtype){
		this.eventtype = eventtype;
	}

	public String getEventtype(){
		return this.eventtype;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	public void setLongitude(String longitude){
		this.longitude = longitude;
	}

	public String getLongitude(){
		return this.longitude;
	}

	public void setLatitude(String latitude){
		this.latitude = latitude;
	}

	public String getLatitude(){
		return this.latitude;
	}

	public void setAccuracynum(long accuracynum){
		this.accuracynum = accuracynum;
	}

	public long getAccuracynum(){
		return this.accuracynum;
	}

	public void setProvider(String provider){
		this.provider = provider;
	}

	public String getProvider(){
		return this.provider;
	}

	public void setTimenum(long timenum){
		this.timenum = timenum;
	}

	public long getTimenum(){
		return this.timenum;
	}



	public void setAddress(String address){
		this.address = address;
	}

	public String getAddress(){
		return this.address;
	}

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return this.content;
	}

	public void setEventid(String eventid){
		this.eventid = eventid;
	}

	public String getEventid(){
		return this.eventid;
	}

	public void setTag(String tag){
		this.tag = tag;
	}

	public String getTag(){
		return this.tag;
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
