/*
 * Room maps each field to one ParkingInfo column and reaches the private ones through their
 * getters and setters, so each private field needs both. Coordinates of car and user are plain
 * doubles that default to 0.0 in a new row, while the start date may be null.
 */
package eu.norvonia.db.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.Date;

/**
 * Where the car and the user are and since when the car is parked.
 */
@Entity
public class ParkingInfo {
    /**
     * A uid of 0 on insert lets SQLite assign the next id, since autoGenerate treats 0 as unset.
     */
    @PrimaryKey(autoGenerate = true)
    public long uid;

    private boolean isParking;
    private double carLatitude;
    private double carLongitude;
    private double myLatitude;
    private double myLongitude;
    private Date dateOfStartParking;

    public boolean isParking() {
        return isParking;
    }

    public void setParking(boolean parking) {
        isParking = parking;
    }

    public double getCarLatitude() {
        return carLatitude;
    }

    public void setCarLatitude(double carLatitude) {
        this.carLatitude = carLatitude;
    }

    public double getCarLongitude() {
        return carLongitude;
    }

    public void setCarLongitude(double carLongitude) {
        this.carLongitude = carLongitude;
    }

    public double getMyLatitude() {
        return myLatitude;
    }

    public void setMyLatitude(double myLatitude) {
        this.myLatitude = myLatitude;
    }

    public double getMyLongitude() {
        return myLongitude;
    }

    public void setMyLongitude(double myLongitude) {
        this.myLongitude = myLongitude;
    }

    public Date getDateOfStartParking() {
        return dateOfStartParking;
    }

    public void setDateOfStartParking(Date dateOfStartParking) {
        this.dateOfStartParking = dateOfStartParking;
    }
}
