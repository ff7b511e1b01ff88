/*
 * Holds one drug's stored parameters and the dose chosen for a patient. It converts between a dose
 * and the volume of solution to give. A dose can be per kg, per m² or absolute, and per minute,
 * hour, day or dose. The main calculations first refresh four shared cofactors (weight, minutes,
 * time and grams) from weight, perTime, freq, doseUnit and strengthUnit, then combine them with
 * strength and solvent. The cofactor fields keep only the last refresh, so getMgNumber and
 * calcDoseFromMgDose rely on an earlier calculation. The diluted-concentration methods also write
 * final_conc and final_conc_unit as a side effect, and the String setters parse numbers from text.
 */
package com.dramerex.InfusionsPro;

import android.util.Log;

import java.io.Serializable;

/**
 * Drug Model
 */
public class Drug implements Serializable {

	/**
	 * doseUnit, perTime and strengthUnit are compared against fixed strings by the calculations,
	 * so their exact spelling decides which conversion applies.
	 */
	private String tradeName,solvent_unit,genericName, doseUnit, perTime, drug_id, notes, notesImportance, pinned, custom_field_3, strengthUnit, doseForm;
    /**
     * The four *Cofactor fields are scratch values rebuilt by the calc methods and read by later
     * ones; weight is divided by 1000 for per-kg doses, so 70000 gives a weightCofactor of 70.
     */
    double solvent, original_solvent, undiluted_solvent,reconst_solvent,incDose, minDose, maxDose, weight, custom_dose, custom_field_1, custom_field_2, custom_field_4,
    gramsCofactor, weightCofactor, minutesCofactor, timeCofactor,strength,freq, final_conc;
    /**
     * Unit label written together with final_conc by the diluted-concentration methods, for
     * example "mcg/mL".
     */
    String final_conc_unit;
     /**
      * Slider index kept with the drug; setCurrentDose turns an index into a dose.
      */
     int seekBarPosition;
    double currentDose;     //Changed by the seekBar, starting at minDose in steps of incDose.
    /**
     * Public state flags; none of them is read by any calculation in this class.
     */
    public boolean checked;
    public boolean calculated;
    public boolean expanded;
    public boolean reconstituted;

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Sets the dose directly, so it need not fall on the minDose + n × incDose grid that
     * setCurrentDose produces.
     */
    public void overrideCurrentDose(double number) {
        currentDose = number;
    }

    public double getCurrentDose() {
        return currentDose;
    }

    /**
     * Maps a slider index to a dose: with minDose 2 and incDose 0.5, position 4 gives 4.
     */
    public void setCurrentDose(int position) {
        currentDose = minDose + position * incDose;
    }

    public double getUndiluted_solvent() {
        return undiluted_solvent;
    }

    public void setUndiluted_solvent(double undiluted_solvent) {
        this.undiluted_solvent = undiluted_solvent;
    }

    public double getReconst_solvent() {
        return reconst_solvent;
    }

    public void setReconst_solvent(double reconst_solvent) {
        this.reconst_solvent = reconst_solvent;
    }

    /**
     * Total volume after reconstitution: undiluted 10 plus reconstitution 5 gives 15. If either is
     * zero, the plain solvent volume is used instead.
     */
    public double final_solvent (){
        if (undiluted_solvent !=0 && reconst_solvent !=0){
        return undiluted_solvent + reconst_solvent;
        }
        else return solvent;
    }

    /**
     * Strength scaled to the undiluted volume: undiluted 10, strength 200 and solvent 50 give 40.
     * Both volumes must be positive, otherwise the stored strength is returned.
     */
    public double final_strenght (){
        if (undiluted_solvent > 0 && reconst_solvent >0){
            return undiluted_solvent * strength / solvent;
        }
        else return strength;
    }
    // #### Auto INFUSION Calculation #####
    public Double finalDose() {
        // All cofactors are refreshed first because the formula below reads them.
        calcWeightCofactor();
        calcMinutesCofactor();
        calcTimeCofactor();
        convertToMg();

        // Gives the volume over 24 hours, since 1440 (per minute) or 24 (per hour) scales the rate
        // to a day. Example: 5 mcg/kg/min, weight 70000, 200 mg in 50 mL, perTime "min":
        // 5·50·1440·70 / (1000·200·1) = 126.
        return (currentDose  * final_solvent() * minutesCofactor * weightCofactor) /
                (gramsCofactor * final_strenght()  * timeCofactor);
    }

    // #### Manual INFUSION Calculation #####
    public Double calc_manint_dose_from_rate (Double newRate){
        // These logs run before the cofactors are refreshed below, so they show the values left by
        // the previous calculation.
        Log.d("###", "New rate: " + newRate);
        Log.d("###", "gramsCoFactor: " + gramsCofactor );
        Log.d("###", "final strength: " + final_strenght());
        Log.d("###", "weight: " + weightCofactor);
        Log.d("###", "solvent: " + solvent);
        Log.d("###", "minutesCofactor: " + minutesCofactor );

        calcWeightCofactor();
        calcMinutesCofactor();
        calcTimeCofactor();
        convertToMg();

        // Reverses finalDose from an hourly rate, with ×24 making a daily volume. In the 126
        // example, a rate of 5.25 gives 5.25·24·1000·200 / 70 / 50 / 1440 = 5. This uses solvent
        // rather than final_solvent and has no timeCofactor term.
        return newRate * 24 * gramsCofactor * final_strenght() / weightCofactor / solvent / minutesCofactor;

    }
    // #### Manual BOLUS Calculation #####
       public Double calc_bolus_dose_from_rate (Double newRate, Double duration){

        calcWeightCofactor();
        calcMinutesCofactor();
        calcTimeCofactor();
        convertToMg();

           // Falls back to original_solvent when solvent is zero, so a zero solvent is the divisor
           // below only if original_solvent is zero too.
           double effectiveSolvent = solvent != 0 ? solvent : original_solvent;
           
        Log.d("###", "New rate: " + newRate);
        Log.d("###", "gramsCoFactor: " + gramsCofactor );
        Log.d("###", "final strength: " + final_strenght());
        Log.d("###", "weight: " + weightCofactor);
          Log.d("###", "weightttt: " + weight);
        Log.d("###", "solvent: " + effectiveSolvent);
        Log.d("###", "Duration: " + duration);


        // Rate times duration is the volume given; times strength per solvent it becomes the
        // amount. It is then rescaled to dose units and divided by the weight cofactor.
        return newRate *  duration * gramsCofactor * final_strenght() / weightCofactor / effectiveSolvent;

    }

    /**
     * Converts constant Double gramsCofactor to changed value depending on the drug unit
     */
    private void convertToMg() {
        // Builds the number of dose units per strength unit, starting from the dose unit. "gram"
        // or "%" gives 1/1000, "mcg" gives 1000 and "ng" gives 1000000. "gram" is tested first,
        // and a plain "mg" dose unit keeps 1.
        gramsCofactor = 1;
        if(doseUnit.contains("gram") || doseUnit.contains("%"))
            gramsCofactor = gramsCofactor / 1000;
        else if(doseUnit.contains("mcg"))
            gramsCofactor = gramsCofactor * 1000;
        else if(doseUnit.contains("ng"))
            gramsCofactor = gramsCofactor * 1000000;

        // The strength unit then scales the factor back. For a "mcg/kg/min" dose and an "mg"
        // strength it stays 1000, and an unlisted unit such as "mg" leaves it unchanged.
        switch (this.strengthUnit){
            case "gram":
                gramsCofactor = gramsCofactor * 1000;
                break;
            case "mcg":
                gramsCofactor = gramsCofactor / 1000;
                break;
            case "ng":
                gramsCofactor = gramsCofactor / 1000000;
                break;
            case "%":
                gramsCofactor = gramsCofactor * 1000;
                break;
        }
    }

    /**
     * Converts constant Double minutesCofactor to changed value depending on per time
     */
    private void calcMinutesCofactor() {
        // matches needs the whole string, so only exactly "min" (1440 per day) or "hour" (24 per
        // day) changes it. Any other perTime keeps 1.
        minutesCofactor = 1;
        if(perTime.matches("min"))
            minutesCofactor = 24*60;
        else if(perTime.matches("hour"))
            minutesCofactor = 24;

    }

    /**
     * Converts constant Double weightCofactor to changed value depending on drug unit and pt weight
     */
    private void calcWeightCofactor() {
        // contains checks substrings, so "mg/kg/day" takes the per-kg branch and weight 70000
        // gives 70. Per-m² doses use weight as it is, and all other units ignore weight.
        if(doseUnit.contains("kg"))
            weightCofactor = weight / 1000;
        else if(doseUnit.contains("m²"))
            weightCofactor = weight;
        else
            weightCofactor = 1;

    }

    /**
     * Calculates timeCofactor according to per time and frequency
     */
    private void calcTimeCofactor() {
        // Only an exact "day" perTime divides the daily dose into hours per dose: freq 3 gives 8,
        // that is 24/3. freq is truncated to int, and a value not listed, such as 5, leaves 1.
        timeCofactor = 1;
        if(perTime.matches("day"))
            switch ((int)freq) {
                case 1:
                    timeCofactor = 24;
                    break;
                case 2:
                    timeCofactor = 12;
                    break;
                case 3:
                    timeCofactor = 8;
                    break;
                case 4:
                    timeCofactor = 6;
                    break;
                case 6:
                    timeCofactor = 4;
                    break;
                case 8:
                    timeCofactor = 3;
                    break;
                case 12:
                    timeCofactor = 2;
                    break;
                case 24:
                    timeCofactor = 1;
                    break;
            }
    }

    /**
     * Generates drug's concentration (strength) to be displayed
     */

    public String getConcentration()  {
        // Percent strengths show no solvent. An mg strength below 0.09 is shown in mcg, so 0.05 mg
        // over 10 mL becomes 50 mcg over 10 mL.
        if(strengthUnit.matches("%"))
            return myFunctions.formatNumber(strength) + " %";
        else if( strength < 0.09 && strengthUnit.matches("mg"))
            return myFunctions.formatNumber(strength * 1000) + "mcg" + " / " + myFunctions.formatNumber(solvent) + solvent_unit;
        else
            return  myFunctions.formatNumber(strength) + strengthUnit + " / " + myFunctions.formatNumber(solvent) + solvent_unit;
    }
    public double getFinal_conc() {
        return final_conc;
    }

    public void setFinal_conc(double final_conc) {
        this.final_conc = final_conc;
    }

    public void setFinal_conc_unit(String final_conc_unit) {
        this.final_conc_unit = final_conc_unit;
    }
    public String getFinal_conc_unit(){
        return final_conc_unit;
    }
    String getDilutedConcentration (){

        // Concentration per solvent unit, also stored in final_conc and final_conc_unit. Below 0.1
        // an mg drug switches to mcg: 2 mg in 50 mL is 0.04, shown as 40 mcg/mL. A gram drug under
        // 0.1 switches to mg in the same way.
        if (getStrength() / getSolvent() < 0.1 && strengthUnit.matches("mg")){
            final_conc = (getStrength() / getSolvent()) *1000;
            final_conc_unit = "mcg/" + getSolventUnit();
            return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
        }
        else if(getStrength() / getSolvent() < 0.1 && strengthUnit.contains("gram")){
            final_conc = (getStrength() / getSolvent()) * 1000;
            final_conc_unit = "mg/" + getSolventUnit();
            return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
        }
        else
            final_conc = (getStrength() / getSolvent());
            // Reached only when neither branch above applied, since both of them return early.
            final_conc_unit = getStrengthUnit() + "/" + getSolventUnit();
            return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
    }
    String getDilutedBolusConcentration (){
        // Calling finalDose refreshes all cofactors. The resulting amount is divided by solvent
        // once more below to give the concentration.
        double mg = finalDose() * strength / solvent;
        if (mg / getSolvent() < 0.1 && strengthUnit.matches("mg")){
            final_conc = (mg / getSolvent()) *1000;
            final_conc_unit = "mcg/" + getSolventUnit();
            return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
        }
        else if((mg / getSolvent()) < 0.1 && strengthUnit.contains("gram")){
            final_conc = (mg / getSolvent()) * 1000;
            final_conc_unit = "mg/" + getSolventUnit();
            return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
        }
        else
            final_conc = (mg / getSolvent());
        final_conc_unit = getStrengthUnit() + "/" + getSolventUnit();
        return  myFunctions.twoDecimalNumbers(final_conc) + final_conc_unit;
    }

    // Make the Diluted changes in Maintenance Infusions
    public String getMG_from_Diluted_Maintenance (double mg){
        // Set to 1000 when the shown diluted concentration dropped one unit step (mcg for an mg
        // drug, mg for a gram drug), bringing the result back to the drug's own unit. Each
        // getDilutedConcentration call here also rewrites final_conc.
        double mgConverter = 1;
            if (getDilutedConcentration().contains("mcg") && getStrengthUnit().contains("mg"))
                mgConverter = 1000;
            else if (getDilutedConcentration().contains("mg") && getStrengthUnit().contains("gram"))
                mgConverter = 1000 ;
       // Concentration times solvent volume: 40 mcg/mL in 50 mL of an mg drug gives 40·50/1000 =
       // 2.
       double newNumber = mg * solvent / mgConverter;

            return myFunctions.oneDecimalNumber(newNumber);
    }

    // Make the Diluted changes in Bolus Infusions
    public String getDilution_from_Diluted_Bolus (double finalDoseNumber){
        double mgConverter = 1;
        // Same unit check as the maintenance version, but on the bolus concentration, which itself
        // runs finalDose and rewrites final_conc.
        if (getDilutedBolusConcentration().contains("mcg") && getStrengthUnit().contains("mg"))
            mgConverter = 1000;
        else if (getDilutedBolusConcentration().contains("mg") && getStrengthUnit().contains("gram"))
            mgConverter = 1000 ;
        double dilutedDoseNumber = ((finalDose() * strength / solvent) * mgConverter);
        // A zero finalDoseNumber gives an infinite or NaN value here, which is passed on to
        // formatting.
        double dilutedDose = dilutedDoseNumber / finalDoseNumber;

        return myFunctions.oneDecimalNumber(dilutedDose);
    }
    
    public double getCustom_dose() {
        return custom_dose;
    }

    public void setCustom_dose(String custom_dose) {
        // Null or empty text keeps the previous custom_dose, unlike custom fields 1, 2 and 4,
        // which reset to 0. Non-numeric text makes parseDouble throw.
        if(custom_dose != null && !custom_dose.matches("")) {
            this.custom_dose = Double.parseDouble(custom_dose);
        }
    }

    public double getCustom_field_1()  {
        return custom_field_1;
    }

    public void setCustom_field_1(String custom_field) {
        if(custom_field != null && !custom_field.matches(""))
            this.custom_field_1 = Double.parseDouble(custom_field);
        else
            custom_field_1 = 0;
    }

    public double getCustom_field_2() {
        return custom_field_2;
    }

    public void setCustom_field_2(String custom_field) {
        if(custom_field != null && !custom_field.matches(""))
            this.custom_field_2 = Double.parseDouble(custom_field);
        else
            custom_field_2 = 0;
    }

    public String getCustom_field_3() {
        // Falls back to "hours" here as well as in the setter, so this getter never returns null
        // or an empty string.
        if(custom_field_3 != null && !custom_field_3.matches(""))
            return custom_field_3;
        else
            return "hours";
    }

    public void setCustom_field_3(String custom_field_3) {
        if(custom_field_3 != null && !custom_field_3.matches(""))
            this.custom_field_3 = custom_field_3;
        else
            this.custom_field_3 = "hours";
    }

    public double getCustom_field_4() {
        return custom_field_4;
    }

    public void setCustom_field_4(String custom_field_4) {
        if(custom_field_4 != null && !custom_field_4.matches(""))
            this.custom_field_4 = Double.parseDouble(custom_field_4);
        else
            this.custom_field_4 = 0;
    }

    public String getML() {
        String additional ="";
        // Only exact "dose" or "day" produce an interval, so freq 8 gives " q8h". Every other
        // perTime except "single" is labelled as over 24 h.
        if (perTime.matches("dose") || perTime.matches("day"))
            additional = " q"+(int)freq+"h";
        else if(perTime.matches("single"))
            additional = " single dose";
        else
            additional = " over 24 h";

                    return solvent_unit + additional;
    }

    public double calcFromFinalDose(Double finalDose) {
        calcWeightCofactor();
        calcMinutesCofactor();
        calcTimeCofactor();
        convertToMg();
        // Inverse of finalDose: 126 in the earlier example gives 126·1000·200·1 / (50·1440·70) =
        // 5.
        return (finalDose * gramsCofactor * final_strenght() * timeCofactor)/(final_solvent() * minutesCofactor * weightCofactor );
    }

    public double calcFinalDoseFromMgDose(Double doseRead){
        calcWeightCofactor();
        calcMinutesCofactor();
        calcTimeCofactor();
        convertToMg();
        // Leaves out the weight and time cofactors, so doseRead is taken as an absolute amount. It
        // becomes a solvent volume, scaled to a day for per-minute or per-hour units.
        return (doseRead * final_solvent() * minutesCofactor) / (gramsCofactor * final_strenght() );
    }

    public double calcDoseFromMgDose(Double newMgDose) {
        calcWeightCofactor();
        // Stores the dose per weight unit: 350 with a weightCofactor of 70 becomes 5. Only
        // weightCofactor is refreshed, so timeCofactor is whatever the last full calculation left.
        overrideCurrentDose(newMgDose / weightCofactor);
        return (currentDose * timeCofactor);
    }

    double getMgNumber() {
            // Absolute amount per interval from the current cofactors, which this method does not
            // refresh: 5 × 70 / 1 = 350.
            return (currentDose * weightCofactor) / timeCofactor;

    }
    double getMgNumberFromFinalDose(Double finalDoseNum) {
        // calcFromFinalDose runs first and refreshes the cofactors, so the weight and time factors
        // read after it are current.
        return (calcFromFinalDose(finalDoseNum) * weightCofactor) / timeCofactor;
    }
    String getMgText() {
        String additionalPart="", answer="",unit_name="";
        // perTime "min" and "hour" are substring checks here, while the calculations use exact
        // matches.
        if (perTime.matches("dose") || perTime.matches("day"))
           additionalPart = " q"+(int)freq+"h";
        else if (perTime.matches("single"))
            additionalPart = " single dose";
        else if (perTime.contains("min"))
            additionalPart ="/min";
        else if (perTime.contains("hour"))
            additionalPart ="/hour";

        // Order matters because "gram" is tested before "mg". A doseUnit matching none leaves the
        // unit name empty; "mcg/kg/min" with perTime "min" gives "mcg/min".
        if ( doseUnit.contains("gram"))
            unit_name = "grams";
        else if ( doseUnit.contains("mg"))
            unit_name="mg";
        else if ( doseUnit.contains("mcg"))
            unit_name = "mcg";
        else if ( doseUnit.contains("ng"))
            unit_name = "ng";
        else if ( doseUnit.contains("iu"))
            unit_name = "iu";
        else if ( doseUnit.contains("mEq"))
            unit_name = "mEq";

        answer = unit_name + additionalPart;
        return answer;
    }

    public void setExpanded(boolean isItemExpanded) {
        this.expanded = isItemExpanded;
    }

    public void setCalculated(boolean isItemCalculated) {
        this.calculated = isItemCalculated;
    }

    public Double getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        // Double.parseDouble throws on null or non-numeric text; the other String setters that
        // parse numbers behave the same way.
        this.strength = Double.parseDouble(strength);
    }

    public String getDoseForm() {
        return doseForm;
    }

    public void setDoseForm(String doseForm) {
        this.doseForm = doseForm;
    }

    public String getDoseUnit() {
        return doseUnit;
    }

    public void setDoseUnit(String doseUnit) {
        this.doseUnit = doseUnit;
    }

    public String getDrug_id() {
        return drug_id;
    }

    public void setDrug_id(String drug_id) {
        this.drug_id = drug_id;
    }

    public String getStrengthUnit() {
        return strengthUnit;
    }

    public void setStrengthUnit(String dose) {
        this.strengthUnit = dose;
    }


    public Double getFreq() {
        return freq;
    }

    public void setFreq(String freq) {
        this.freq= Double.parseDouble(freq);
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
    public double getWeightCofactor() {
        return weightCofactor;
    }

    public void setWeightCofactor(double weightCofactor) {
        this.weightCofactor = weightCofactor;
    }

    public String getGenericName() {
        return genericName;
    }

    public void setGenericName(String name) {
        this.genericName = name;
    }

    public double getIncDose() {
        return incDose;
    }

    public void setIncDose(String incDose) {
        this.incDose = Double.parseDouble(incDose);
    }

    public double getMaxDose() {
        return maxDose;
    }

    public void setMaxDose(String maxDose) {
        this.maxDose = Double.parseDouble(maxDose);
    }

    public double getMinDose() {
        return minDose;
    }

    public void setMinDose(String minDose) {
        this.minDose = Double.parseDouble(minDose);
    }

    public String getPerTime() {
        return perTime;
    }

    public void setPerTime(String perTime) {
        this.perTime = perTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotesImportance() {
        return notesImportance;
    }

    public void setNotesImportance(String notesImportance) {
        this.notesImportance = notesImportance;
    }

    public String getPinned() {
        return pinned;
    }

    public void setPinned(String pinned) {
        this.pinned = pinned;
    }



    public Double getSolvent() {
        return solvent;
    }

    public void setSolvent(String solvent) {
        this.solvent = Double.parseDouble(solvent);
    }
    /**
     * Backup volume that calc_bolus_dose_from_rate uses when solvent is zero.
     */
    public void setOriginal_solvent(double original_solvent) {
        this.original_solvent = original_solvent;
    }

    public double getOriginal_solvent() {
        return original_solvent;
    }

    public String getSolventUnit() {
        return solvent_unit;
    }

    public void setSolventUnit(String solvent_unit) {
        // A null unit becomes "mL", so after this setter runs getSolventUnit does not return null.
        this.solvent_unit = solvent_unit == null? "mL" : solvent_unit;
    }

    public String getTradeName() {
        return tradeName;
    }

    public void setTradeName(String tradeName) {
        this.tradeName = tradeName;
    }

    public int getSeekBarPosition() {
        return seekBarPosition;
    }

    public void setSeekBarPosition(int seekBarPosition) {
        this.seekBarPosition = seekBarPosition;
    }
}
