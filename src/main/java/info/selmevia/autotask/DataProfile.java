/*
 * Plain mutable record for one profile entry, bundling long values such as iconnum, enablenum,
 * typenum, repeatnum, ordernum and targetsdkint with text such as name, desc, tag, two XML
 * strings, a uuid, a user comment, creator details and creation and modification dates. It is
 * filled either all at once by the eighteen-argument constructor or one field at a time through
 * matching setters, and each getter returns the stored value as is. No method parses, validates or
 * cross-checks fields, so any meaning of the numeric codes comes from the code that reads them.
 * Fields are package-private, so classes in this package may bypass the accessors.
 */
package info.selmevia.autotask;

public class DataProfile {

    /**
     * Integer key; it is an int while every other numeric field is a long.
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
    long ordernum;
    String uuid;
    String usercomment;
    String taskinfoxml;
    long targetsdkint;
    String creatoremail;
    String creatorname;
    String createdate;
    String modifydate;

    /**
     * All String fields start as null and all numeric fields as zero; nothing here assigns a uuid
     * or any date.
     */
    public DataProfile() { }

    /**
     * Parameters are positional and follow the field declaration order; runs of same-typed
     * neighbours such as uuid, usercomment and taskinfoxml, or creatoremail through modifydate,
     * must be passed in exactly that sequence because a mix-up still compiles and is stored
     * silently.
     */
    public DataProfile(int idpk, long iconnum, String name, String desc, long enablenum, String tag, String xml, long typenum,
                       long repeatnum, long ordernum, String uuid, String usercomment, String taskinfoxml, long targetsdkint,
                       String creatoremail, String creatorname, String createdate, String modifydate) {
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
        this.ordernum = ordernum;
        this.uuid = uuid;
        this.usercomment = usercomment;
        this.taskinfoxml = taskinfoxml;
        this.targetsdkint = targetsdkint;
        this.creatoremail = creatoremail;
        this.creatorname = creatorname;
        this.createdate = createdate;
        this.modifydate = modifydate;
    }

    public void setIdpk(int idpk) {
        this.idpk = idpk;
    }

    public int getIdpk() {
        return this.idpk;
    }

    public void setIconnum(long iconnum) {
        this.iconnum = iconnum;
    }

    public long getIconnum() {
        return this.iconnum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }

    public void setEnablenum(long enablenum) {
        this.enablenum = enablenum;
    }

    public long getEnablenum() {
        return this.enablenum;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return this.xml;
    }

    public void setTypenum(long typenum) {
        this.typenum = typenum;
    }

    public long getTypenum() {
        return this.typenum;
    }

    public void setRepeatnum(long repeatnum) {
        this.repeatnum = repeatnum;
    }

    public long getRepeatnum() {
        return this.repeatnum;
    }

    public void setOrdernum(long ordernum) {
        this.ordernum = ordernum;
    }

    public long getOrdernum() {
        return this.ordernum;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUsercomment(String usercomment) {
        this.usercomment = usercomment;
    }

    public String getUsercomment() {
        return this.usercomment;
    }

    public void setTaskinfoxml(String taskinfoxml) {
        this.taskinfoxml = taskinfoxml;
    }

    public String getTaskinfoxml() {
        return this.taskinfoxml;
    }

    public void setTargetsdkint(long targetsdkint) {
        this.targetsdkint = targetsdkint;
    }

    public long getTargetsdkint() {
        return this.targetsdkint;
    }

    public void setCreatoremail(String creatoremail) {
        this.creatoremail = creatoremail;
    }

    public String getCreatoremail() {
        return this.creatoremail;
    }

    public void setCreatorname(String creatorname) {
        this.creatorname = creatorname;
    }

    public String getCreatorname() {
        return this.creatorname;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getCreatedate() {
        return this.createdate;
    }

    public void setModifydate(String modifydate) {
        this.modifydate = modifydate;
    }

    public String getModifydate() {
        return this.modifydate;
    }
}
