/*
 * Plain holder for one georeport record: a position kept as longitude and latitude strings, the
 * longs accuracynum, timenum and singleupdatenum, and string fields for name, provider, address
 * and content, plus creation and modification date strings. Each getter returns its field and each
 * setter assigns it, with no checks. The fields are package-private, so other classes in this
 * package can also reach them directly.
 */
package info.selmevia.autotask;

public class DataGeoreport {
	int idpk;
	String name;
	String longitude;
	String latitude;
	long accuracynum;
	String provider;
	long timenum;
	String address;
	String content;
	long singleupdatenum;
	String createdate;
	String modifydate;

	/**
	 * Leaves every String field null and the three long fields 0, for callers that fill the object
	 * through the setters.
	 */
	public DataGeoreport(){

	}

	/**
	 * Assigns all twelve fields from the parameters of the same names, taking the values exactly
	 * as given.
	 */
	public DataGeoreport(int idpk, String name, String longitude, String latitude, long accuracynum, String provider, long timenum, String address, String content, long singleupdatenum, String createdate, String modifydate) {
		this.idpk = idpk;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracynum = accuracynum;
		this.provider = provider;
		this.timenum = timenum;
		this.address = address;
		this.content = content;
		this.singleupdatenum = singleupdatenum;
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

	public void setSingleupdatenum(long singleupdatenum){
		this.singleupdatenum = singleupdatenum;
	}

	public long getSingleupdatenum(){
		return this.singleupdatenum;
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
