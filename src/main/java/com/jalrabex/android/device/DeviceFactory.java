/*
 * Maps product-name strings to concrete Device subclasses. It also builds three parallel lookup
 * tables for a device picker: product names, display names and list-item images. createDevice
 * compares its argument with product-name string resources, so the names passed in must come from
 * the same resources, for example from getDeviceProductNames. The three getters fill static caches
 * on their first call and return the same array after that. Index i of each array describes the
 * same product, so any reordering or addition must be made in all three arrays together.
 */
package com.jalrabex.android.device;

import android.content.Context;

import com.jalrabex.android.R;

public class DeviceFactory {




    /**
     * Cache for getDeviceProductNames. It is null until the first call, then shared by every later
     * caller in the process.
     */
    public static String[] deviceProductNames = null;
    /**
     * Cache for getDeviceViewableNames, holding display names in the same index order as
     * deviceProductNames.
     */
    public static String[] deviceViewableNames = null;

    /**
     * Drawable resource ids for list items, kept in the same index order as the two name arrays.
     */
    public static int[] deviceImages = null;

    /**
     * Tests the name against each product-name resource in turn and returns a new device for the
     * first match, passing productName on as its device name. An unknown name returns null, so
     * callers must check the result. A null productName throws NullPointerException at the first
     * equals call. Each call reads the string resources again, so matching follows the resources
     * of the context passed in.
     */
    public static Device createDevice(Context context,  String productName)
    {
        if( productName.equals( context.getString(R.string.product_name_s4 ) ) )
        {
            return new S4Device(productName);
        }
        else if( productName.equals( context.getString(R.string.product_name_t1) ))
        {
            return new T1Device(productName);
        }

        else if( productName.equals( context.getString(R.string.product_name_t2) ))
        {
            return new T2Device(productName);
        }

        else if( productName.equals( context.getString(R.string.product_name_q1) ))
        {
            return new Q1Device(productName);
        }

        else if( productName.equals( context.getString(R.string.product_name_q2 ) ))
        {
            return new Q2Device( productName );
        }

        else if( productName.equals( context.getString(R.string.product_name_q3)))
        {
            return new Q3Device(productName);
        }

        else if( productName.equals(context.getString( R.string.product_name_s3) ))
        {
            return new S3Device(productName);
        }
        else if( productName.equals(context.getString( R.string.product_name_commute ) ))
        {
            return new CommuteDevice(productName);
        }
        else if( productName.equals(context.getString( R.string.product_name_ribbon ) ))
        {
            return new RibbonDevice(productName);
        }
        else if( productName.equals(context.getString( R.string.product_name_connect ) ))
        {
            return new ConnectDevice(productName);
        }

        // Reached only when no product-name resource matched.
        return null;
    }

    /**
     * Returns the short product names, in the same order as the viewable names and the list images.
     * The array is built on the first call and cached.
     */
    public static String[] getDeviceProductNames( Context context )
    {
        if( deviceProductNames == null )
        {
            // The context given on the first call decides these strings. Later calls return this
            // cached array even when they pass another context.
            deviceProductNames = new String[] {
                    context.getString( R.string.product_name_q3 ),       // Q3
                    context.getString( R.string.product_name_connect ),  // Connect
                    context.getString( R.string.product_name_commute ),  // Commute
                    context.getString( R.string.product_name_ribbon ),   // Ribbon
                    context.getString( R.string.product_name_t2 ),       // T2
                    context.getString( R.string.product_name_q2 ),       // Q2
                    context.getString( R.string.product_name_s4 ),       // S4
                    context.getString( R.string.product_name_t1 ),       // T1
                    context.getString( R.string.product_name_s3 ),       // S3
                    context.getString( R.string.product_name_q1 )        // Q1
            };
        }

        return deviceProductNames;
    }

    /**
     * Returns the human-readable names in the same order as getDeviceProductNames. For example,
     * index 0 is the Q3 entry in both arrays, so a selected list position can be turned into the
     * product name that createDevice expects.
     */
    public static String[] getDeviceViewableNames( Context context )
    {
        if( deviceViewableNames == null )
        {
            deviceViewableNames = new String[] {
                    context.getString( R.string.viewable_name_q3 ),         // Q3
                    context.getString( R.string.viewable_name_connect ),    // Connect
                    context.getString( R.string.viewable_name_commute ),    // Commute
                    context.getString( R.string.viewable_name_ribbon ),     // Ribbon
                    context.getString( R.string.viewable_name_t2 ),         // T2
                    context.getString( R.string.viewable_name_q2 ),         // Q2
                    context.getString( R.string.viewable_name_s4 ),         // S4
                    context.getString( R.string.viewable_name_t1 ),         // T1
                    context.getString( R.string.viewable_name_s3 ),         // S3
                    context.getString( R.string.viewable_name_q1 )          // Q1
            };
        }

        return deviceViewableNames;
    }

    /**
     * Returns list-item drawable ids in the same order as the two name arrays, cached like them.
     * Each id comes from a throwaway device built with a null name. This works because each
     * getProductImageListItem returns a constant and never reads the name.
     */
    public static int[] getDeviceImages( Context context )
    {
        if( deviceImages == null )
        {
            // The order must match the name arrays; for example, entry 4 here (T2) pairs with
            // entry 4 of both name arrays.
            deviceImages = new int[] {
                    new Q3Device( null ).getProductImageListItem( ),         //Q3
                    new ConnectDevice( null ).getProductImageListItem( ),    //Connect
                    new CommuteDevice( null ).getProductImageListItem( ),    //Commute
                    new RibbonDevice( null ).getProductImageListItem( ),     //Ribbon
                    new T2Device( null ).getProductImageListItem( ),         //T2
                    new Q2Device( null ).getProductImageListItem( ),         //Q2
                    new S4Device( null ).getProductImageListItem( ),         //S4
                    new T1Device( null ).getProductImageListItem( ),         //T1
                    new S3Device( null ).getProductImageListItem( ),         //S3
                    new Q1Device( null ).getProductImageListItem( )          //Q1
            };
        }

        return deviceImages;
    }

}
