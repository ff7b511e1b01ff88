/*
 * Turns patient data from a Bundle into a weight for dosing. With ibw false it converts the
 * entered weight to grams. With ibw true it derives ideal body weight in kilograms from height and
 * gender, and getFinalWeight multiplies that by 1000 so both paths end in grams. A null bundle
 * gives zero inputs and gender "Male".
 */
package com.dramerex.InfusionsPro;

import android.os.Bundle;

public class FinalWeight {
    double inputWeight, inputHeight;
    int weightUnit, heightUnit;
    String gender;
    boolean ibw;
    Bundle saved_bundle;

    public FinalWeight(Bundle bundle, boolean ibw) {
        saved_bundle = bundle;
        this.ibw = ibw;
        if(bundle !=null) {
            inputWeight = bundle.getDouble("WEIGHT",0);
            weightUnit = bundle.getInt("WEIGHT_UNIT",0);
            inputHeight = bundle.getDouble("HEIGHT",0);
            heightUnit = bundle.getInt("HEIGHT_UNIT",0);
            gender = bundle.getString("GENDER", "Male");
        }
        else {
            inputWeight = 0;
            weightUnit = 0;
            inputHeight = 0;
            heightUnit = 0;
            gender = "Male";
        }
    }

    /**
     * Unit code 0 means cm and 1 means inches (×2.54); any other code gives -1.
     */
    private double get_cmHeight() {
        if (heightUnit == 0)           // cm Height
            return inputHeight;
        else if (heightUnit == 1)     // Inch Height
            return inputHeight * 2.54;
        else
            return -1;
    }

    private String getHeightUnit_title() {
        if (heightUnit == 0)           // cm Height
            return "cm";
        else if (heightUnit == 1)     // Inch Height
            return "inch";
        else
            return "null";
    }

    /**
     * Code 0 multiplies kilograms by 1000 and code 1 multiplies pounds by 453.592, so 150 lb gives
     * 68038.8 g. Any other code gives -1.
     */
    private double getGramsWeight() {
        if (weightUnit == 0)           //KG Weight
            return inputWeight * 1000;
        else if (weightUnit == 1)     // Pound Weight
            return inputWeight * 453.59200000;
        else
            return -1;
    }

    double getFinalWeight() {
        if (ibw)
            return finalIBWNumber() * 1000 ;
        else
            return getGramsWeight(); //return final weight in grams
    }

    private String getWeightUnit_title() {
        if (weightUnit == 0)           //KG Weight
            return "kg";
        else if (weightUnit == 1)     // Pound Weight
            return "pound";
        else
            return "null";
    }

    double finalWeightNumber() {
        return getGramsWeight();
    }

    public double finalIBWNumber() {
       Double height_inches = get_cmHeight()/2.54;
        // Adds 2.3 kg per inch over 60 to a base weight. 180 cm is about 70.87 in, giving about
        // 75.0 kg for "Male" and 70.5 kg otherwise. gender must match "Male" exactly.
        if (ibw) {
            if (gender.matches("Male"))
                return 50 + (height_inches - 60) * 2.3;
            else
                return 45.5 +(height_inches - 60) * 2.3;
        }
        // Without ibw this returns grams rather than kilograms.
        return getGramsWeight();
    }

    String finalMessage() {
        String message = "";
        // Builds display text with bold tags; the IBW line shows the entered height, and the other
        // line shows the entered weight.
        if (ibw)
            message = "<b>IBW : " + myFunctions.formatNumber(finalIBWNumber()) + " KG </b> (" + myFunctions.removeZero(""+ inputHeight) + " " + getHeightUnit_title() + ")";
        else
            message = "Weight : <b>" + myFunctions.removeZero(""+ inputWeight) + " " + getWeightUnit_title() + "</b>";
        return message;
    }
}
