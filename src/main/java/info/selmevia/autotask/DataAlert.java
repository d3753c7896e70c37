/*
 * Plain holder for one alert record: text fields for its name and content, a position kept as
 * longitude and latitude strings, place and state strings, two long numbers, and creation and
 * modification date strings. Each getter returns its field and each setter assigns it, with no
 * checks. The fields are package-private, so other classes in this package can also reach them
 * directly.
 */
package info.selmevia.autotask;

public class DataAlert {
	int idpk;
	String name;
	String content;
	String longitude;
	String latitude;
	String placename;
	String placeuuid;
	String state;
	long accuracynum;
	long locationtimenum;
	String createdate;
	String modifydate;
	
	/**
	 * Leaves every String field null and both long fields 0, for callers that fill the object
	 * through the setters.
	 */
	public DataAlert(){
		
	}

	/**
	 * Assigns all twelve fields, each from the parameter of the same name, with no conversion or
	 * validation.
	 */
	public DataAlert(int idpk, String name, String content, String longitude, String latitude, String placename, String placeuuid, String state, long accuracynum, long locationtimenum, String createdate, String modifydate) {
		this.idpk = idpk;
		this.name = name;
		this.content = content;
		this.longitude = longitude;
		this.latitude = latitude;
		this.placename = placename;
		this.placeuuid = placeuuid;
		this.state = state;
		this.accuracynum = accuracynum;
		this.locationtimenum = locationtimenum;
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

	public void setContent(String content){
		this.content = content;
	}

	public String getContent(){
		return this.content;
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

	public void setPlacename(String placename){
		this.placename = placename;
	}

	public String getPlacename(){
		return this.placename;
	}

	public void setPlaceuuid(String placeuuid){
		this.placeuuid = placeuuid;
	}

	public String getPlaceuuid(){
		return this.placeuuid;
	}

	public void setState(String state){
		this.state = state;
	}

	public String getState(){
		return this.state;
	}

	public void setAccuracynum(long accuracynum){
		this.accuracynum = accuracynum;
	}

	public long getAccuracynum(){
		return this.accuracynum;
	}

	public void setLocationtimenum(long locationtimenum){
		this.locationtimenum = locationtimenum;
	}

	public long getLocationtimenum(){
		return this.locationtimenum;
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
