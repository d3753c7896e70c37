/*
 * Plain mutable record for one place entry: an int key, name and alias, longitude and latitude
 * held as strings, a long radius and order, an XML string, a tag, and creation and modification
 * dates as strings. Callers fill it either in one step through the full constructor or field by
 * field through the setters. Every getter hands back the stored value unchanged, with no parsing,
 * range check or null check. The fields have package access, so code in the same package can read
 * and write them without the accessors.
 */
package info.selmevia.autotask;

public class DataPlace {

    int idpk;
    String name;
    String alias;
    String longitude;
    String latitude;
    long radiusnum;
    String xml;
    String tag;
    long ordernum;
    String createdate;
    String modifydate;

    /**
     * Leaves every String field null and every numeric field zero until a setter runs.
     */
    public DataPlace() { }

    /**
     * Arguments are positional and match the field declaration order; several adjacent parameters
     * are Strings, so values given in the wrong order still compile and are stored as passed.
     */
    public DataPlace(int idpk, String name, String alias, String longitude, String latitude, long radiusnum, String xml, String tag, long ordernum, String createdate, String modifydate) {
        super();
        this.idpk = idpk;
        this.name = name;
        this.alias = alias;
        this.longitude = longitude;
        this.latitude = latitude;
        this.radiusnum = radiusnum;
        this.xml = xml;
        this.tag = tag;
        this.ordernum = ordernum;
        this.createdate = createdate;
        this.modifydate = modifydate;
    }

    public void setIdpk(int idpk) {
        this.idpk = idpk;
    }

    public int getIdpk() {
        return this.idpk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public void setRadiusnum(long radiusnum) {
        this.radiusnum = radiusnum;
    }

    public long getRadiusnum() {
        return this.radiusnum;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return this.xml;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setOrdernum(long ordernum) {
        this.ordernum = ordernum;
    }

    public long getOrdernum() {
        return this.ordernum;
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
