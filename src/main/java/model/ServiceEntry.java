package model;

/**
 * One entry of a reservation's services string "sid:count[:price]": the service id, how many
 * times, the price override (-1 = the service's stored price) and its duration in minutes.
 */
public class ServiceEntry {

    private final long serviceId;
    private final int repeatTimes;
    /**
     * -1 means the service's stored price applies.
     */
    private double price;
    /**
     * Not set by the constructor; stays 0 until setDuration is called.
     */
    private int duration;

    public ServiceEntry(long serviceId, int repeatTimes, double price) {
        this.serviceId = serviceId;
        this.repeatTimes = repeatTimes;
        this.price = price;
    }

    /**
     * Returns the same value as getServiceId.
     */
    public long getId() {
        return serviceId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
