/*
 * Mutable record holding fifteen profile values, an int key plus longs and strings, set either
 * through the full constructor or through setters and read back unchanged through getters. No
 * method validates, converts or derives anything, and the package-private fields can also be
 * accessed directly by classes in the same package.
 */
package info.selmevia.autotask;

public class DataProfile_old {

	/**
	 * Integer key, the only int among the fields; the other numbers are longs.
	 */
	int idpk;
	long iconnum;
	String name;
	String desc;
	long enablenum; 
	String tag;
	String xml;
	long typenum;
	long repeatnum;
	/**
	 * A second XML-bearing string alongside xml; both are stored as opaque text.
	 */
	String taskinfoxml;
	long targetsdkint;
	String creatoremail;
	String creatorname;
	String createdate;
	String modifydate;
	
	/**
	 * Leaves strings null and numbers zero.
	 */
	public DataProfile_old(){ }
	
	/**
	 * Takes the fifteen values in field declaration order; because long and String parameters come
	 * in runs of the same type, a value placed in the wrong slot of that type compiles and is
	 * stored silently.
	 */
	public DataProfile_old(int idpk, long iconnum, String name, String desc, long enablenum, String tag, String xml, long typenum, long repeatnum, String taskinfoxml, long targetsdkint, String creatoremail, String creatorname, String createdate, String modifydate) {
		super();
		this.idpk = idpk;
		this.iconnum = iconnum;
		this.name = name;
		this.desc = desc;
		this.enablenum = enablenum;
		this.tag = tag;
		this.xml = xml;
		this.typenum = typenum;
		this.repeatnum = repeatnum;
		this.taskinfoxml = taskinfoxml;
		this.targetsdkint = targetsdkint;
		this.creatoremail = creatoremail;
		this.creatorname = creatorname;
		this.createdate = createdate;
		this.modifydate = modifydate;
	}
	
	public void setIdpk(int idpk){
		this.idpk = idpk;
	}
	
	public int getIdpk(){
		return this.idpk;
	}
	
	public void setIconnum(long iconnum){
		this.iconnum = iconnum;
	}
	
	public long getIconnum(){
		return this.iconnum;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setDesc(String desc){
		this.desc = desc;
	}
	
	public String getDesc(){
		return this.desc;
	}
	
	public void setEnablenum(long enablenum){
		this.enablenum = enablenum;
	}
	
	public long getEnablenum(){
		return this.enablenum;
	}

	public void setTag(String tag){
		this.tag = tag;
	}
	
	public String getTag(){
		return this.tag;
	}
	
	public void setXml(String xml){
		this.xml = xml;
	}
	
	public String getXml(){
		return this.xml;
	}
	
	public void setTypenum(long typenum){
		this.typenum = typenum;
	}
	
	public long getTypenum(){
		return this.typenum;
	}
	
	public void setRepeatnum(long repeatnum){
		this.repeatnum = repeatnum;
	}
	
	public long getRepeatnum(){
		return this.repeatnum;
	}
	
	public void setTaskinfoxml(String taskinfoxml){
		this.taskinfoxml = taskinfoxml;
	}
	
	public String getTaskinfoxml(){
		return this.taskinfoxml;
	}
	
	public void setTargetsdkint(long targetsdkint){
		this.targetsdkint = targetsdkint;
	}
	
	public long getTargetsdkint(){
		return this.targetsdkint;
	}
	
	public void setCreatoremail(String creatoremail){
		this.creatoremail = creatoremail;
	}
	
	public String getCreatoremail(){
		return this.creatoremail;
	}
	
	public void setCreatorname(String creatorname){
		this.creatorname = creatorname;
	}
	
	public String getCreatorname(){
		return this.creatorname;
	}
	
	public void setCreatedate(String createdate){
		this.createdate = createdate;
	}
	
	public String getCreatedate(){
		return this.createdate;
	}
	
	public void setModifydate(String modifydate){
		this.modifydate = modifydate;
	}
	
	public String getModifydate(){
		return this.modifydate;
	}
}
