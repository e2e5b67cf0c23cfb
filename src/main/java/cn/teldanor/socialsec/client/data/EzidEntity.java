/*
 * Holds one person's registration details as a Serializable bean: names and identifiers, contact
 * data, location and department, a photo path and size, and certification form and status fields.
 * Every field is private and reached only through a matching getter and setter pair, with no
 * validation, copying or derived values. Fields left unset keep Java defaults: null for strings, 0
 * for the two longs and false for firstTime. TaskInfo wraps one instance as its user entity.
 */
package cn.teldanor.socialsec.client.data;

import java.io.Serializable;

public class EzidEntity implements Serializable {
	/**
	 * Fixing the serial version keeps previously serialized instances readable after compatible
	 * edits; changing a field's type or removing it breaks reading older streams.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String passportId;
	private String message;
	private String validationCode;
	private String socialSecId;
	private String mobileNum;
	private String location;
	private String serviceUnit;
	private String department;
	private String idcardPhoto;
	/**
	 * Stays 0 until setIdcardPhotoSize is called.
	 */
	private long idcardPhotoSize;
	/**
	 * A long, while the provider's certform_id column is declared INTEGER.
	 */
	private long certFormId;
	private String capLocation;
	private String certStatus;
	private String certMessage;
	private String photo;
	private String email;
	/**
	 * Defaults to false, so a new entity reads as not first time until setFirstTime(true) is
	 * called.
	 */
	private boolean firstTime;
	
	/**
	 * Held as a String, unlike TaskInfo's int status and the provider's INTEGER upload_status
	 * column.
	 */
	private String status;
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getValidationCode() {
		return validationCode;
	}
	public void setValidationCode(String validationCode) {
		this.validationCode = validationCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPassportId() {
		return passportId;
	}
	public void setPassportId(String passportId) {
		this.passportId = passportId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSocialSecId() {
		return socialSecId;
	}
	public void setSocialSecId(String socialSecId) {
		this.socialSecId = socialSecId;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getServiceUnit() {
		return serviceUnit;
	}
	public void setServiceUnit(String serviceUnit) {
		this.serviceUnit = serviceUnit;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getIdcardPhoto() {
		return idcardPhoto;
	}
	public void setIdcardPhoto(String idcardPhoto) {
		this.idcardPhoto = idcardPhoto;
	}
	public long getIdcardPhotoSize() {
		return idcardPhotoSize;
	}
	public void setIdcardPhotoSize(long idcardPhotoSize) {
		this.idcardPhotoSize = idcardPhotoSize;
	}
	public long getCertFormId() {
		return certFormId;
	}
	public void setCertFormId(long certFormId) {
		this.certFormId = certFormId;
	}
	public String getCapLocation() {
		return capLocation;
	}
	public void setCapLocation(String capLocation) {
		this.capLocation = capLocation;
	}
	public String getCertStatus() {
		return certStatus;
	}
	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}
	public String getCertMessage() {
		return certMessage;
	}
	public void setCertMessage(String certMessage) {
		this.certMessage = certMessage;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public boolean isFirstTime() {
		return firstTime;
	}
	public void setFirstTime(boolean firstTime) {
		this.firstTime = firstTime;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	
}
