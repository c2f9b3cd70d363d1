/*
 * Turns a service string into display items. Each service entry parsed from the string is looked
 * up in the service table, priced from the entry's own price unless that is -1 and from the table
 * otherwise, and labelled with its default duration in minutes. The durations and prices found
 * along the way are added up into one closing total item. Entries with no table row are skipped,
 * and the total item is appended only when at least one entry was found.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

import model.ServiceEntry;

/**
 * Builds display items with duration and price for the services listed in a service string,
 * taken from the Services table they reference, followed by a total item
 */
public class ServiceItemBuilder {

    /**
     * Used as the name of the closing total item.
     */
    public final String totalLabel = "S00R00U00N";

    private void checkItems(ArrayList<ServiceInfo> result)
    {
        for(ServiceInfo s : result)
        {
        }
    }
    public  ArrayList<ServiceInfo> buildServiceItems(Context context, DatabaseHelper dbManager, String serviceString)
    {
        ArrayList<ServiceInfo> result = new ArrayList<ServiceInfo>();

        // The payment unit is the configured value, trimmed, cut at its first comma or space, and
        // given a leading space; for example "abc, def" gives " abc".
        String paymUnit = " " + AppConfig.getConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];

        int totalDuration = 0;
        double totalPrice = 0;
        boolean hasTotal = false;

        ArrayList<ServiceEntry> serviceEntries = AppointmentDb.parseServices(serviceString);
        
        for(ServiceEntry s : serviceEntries)
        {
            ContentValues cv = ServiceTable.loadServiceValues(s.getServiceId(), context , dbManager);
            // A null or empty result means no row for this service id, so the entry adds nothing
            // to the list or the totals.
            if(cv != null && cv.size() > 0)
            {
                // An entry price of -1 means none was given, so the service's stored price is
                // used.
                double price = s.getPrice()!=-1?s.getPrice():cv.getAsDouble(context.getString(R.string.tc_srvc_price));
                totalPrice += price;
                totalDuration += cv.getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins));
                
                String priceText = DateTimeUtils.formatDuration(context, cv.getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins))) + " / " + price + " " + paymUnit ;
                
                ServiceInfo newEntry = new ServiceInfo(cv.getAsString(context.getString(R.string.tc_srvc_name)), priceText, 0, s.getServiceId(), 1 );                
                result.add(newEntry);

                hasTotal = true;
            }
        }

        if(hasTotal)
        {
            String priceText = DateTimeUtils.formatDuration(context, totalDuration) + " / ";
            
            
            // Whole totals print without decimals and others with two: 40.0 gives "40" and 42.5
            // gives "42.50".
            String format = totalPrice%1 != 0.0?"%.2f":"%.0f";
            priceText += String.format(format, totalPrice) + paymUnit ;
           
            // The total item carries the numeric total and -1 as its service id, where service
            // items carry 0 and their own id.
            ServiceInfo totalEntry = new ServiceInfo(totalLabel, priceText, totalPrice, -1, 1);
            result.add(totalEntry);
        }

        checkItems(result);

        return result;
    }
}
