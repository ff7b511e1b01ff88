/*
 * Checks the arithmetic in Drug and FinalWeight by building objects directly and comparing exact
 * numbers, with no screen started. The drug helper covers volume over a day, unit conversion,
 * division by frequency, bolus doses, concentration texts and reconstitution. It fills every field
 * those calculations read, so each case differs only in its arguments. The bundle helper builds
 * the extras FinalWeight reads under fixed keys.
 */
package com.dramerex.InfusionsPro;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Drug's dose, volume and concentration rules, and FinalWeight's weights. */
@RunWith(RobolectricTestRunner.class)
public class DrugRulesTest {

    /**
     * Weight is in grams, so 70000.0 is a 70 kg patient, and 0.0 is used where the dose unit has
     * no per-kg part. The solvent unit is fixed at mL, which the mL texts rely on.
     */
    private static Drug drug(String strength, String strengthUnit, String solvent, String doseUnit, String perTime, String freq, double dose, double grams) {
        Drug d = new Drug();
        d.setGenericName("Test");
        d.setStrength(strength);
        d.setStrengthUnit(strengthUnit);
        d.setSolvent(solvent);
        d.setSolventUnit("mL");
        d.setDoseUnit(doseUnit);
        d.setPerTime(perTime);
        d.setFreq(freq);
        d.overrideCurrentDose(dose);
        d.setWeight(grams);
        return d;
    }

    @Test
    public void continuousVolumeOver24HoursAndItsInverses() {
        // 315 mL: 5 mcg/kg/min times 70 kg is 350 mcg/min, or 504 mg over 1440 minutes, and 504 /
        // 400 times 250 mL is 315. The next lines invert it: 13.125 mL/h times 24 is 315, and 350
        // is the whole-body mcg/min dose.
        Drug d = drug("400", "mg", "250", "mcg/kg", "min", "24", 5, 70000.0);
        assertEquals(315, d.finalDose(), 1e-9);
        assertEquals(5, d.calcFromFinalDose(315.0), 1e-9);
        assertEquals(5, d.calc_manint_dose_from_rate(13.125), 1e-9);
        assertEquals(315, d.calcFinalDoseFromMgDose(350.0), 1e-9);
        assertEquals("mL over 24 h", d.getML());
        assertEquals("mcg/min", d.getMgText());

        // A per-hour mg dose skips the kg and minute steps: 2 mg times 24 h is 48 mg, which is 30
        // mL of 400 mg in 250 mL.
        Drug perHour = drug("400", "mg", "250", "mg", "hour", "24", 2, 70000.0);
        assertEquals(2 * 250 * 24 / 400.0, perHour.finalDose(), 1e-9);
    }

    @Test
    public void unitCofactorsConvertTheDoseUnitToTheStrengthUnit() {
        // Each case needs 10 mL, so dividing by 10 gives 1 only if the dose is first converted to
        // the strength unit: 1 mg against 1000 mcg, 1 mg against 1000000 ng, and 10000000 ng as 10
        // mg.
        assertEquals(1, drug("1", "gram", "10", "gram", "single", "24", 1, 0.0).finalDose() / 10, 1e-9);
        assertEquals(1, drug("1000", "mcg", "10", "mg", "single", "24", 1, 0.0).finalDose() / 10, 1e-9);
        assertEquals(1, drug("1000000", "ng", "10", "mg", "single", "24", 1, 0.0).finalDose() / 10, 1e-9);
        assertEquals(10, drug("1", "mg", "1", "ng", "single", "24", 10000000, 0.0).finalDose(), 1e-9);
        // 5 % in 100 mL holds 5 grams, so 0.1 gram is 2 mL. 100 iu/kg for 40 kg is 4000 iu, which
        // is 4 mL at 1000 iu per mL.
        assertEquals(2, drug("5", "%", "100", "gram", "single", "24", 0.1, 0.0).finalDose(), 1e-9);
        assertEquals(4, drug("1000", "iu", "1", "iu/kg", "single", "24", 100, 40000.0).finalDose(), 1e-9);
    }

    @Test
    public void perDayDosesAreDividedByTheirInterval() {
        // 30 mg/kg/day for 10 kg is 300 mg a day, or 3 mL at 500 mg in 5 mL. A frequency of 8
        // splits that into 24 / 8 = 3 doses of 1 mL.
        Drug q8h = drug("500", "mg", "5", "mg/kg", "day", "8", 30, 10000.0);
        assertEquals(30 * 5 * 10 / 500.0 / 3, q8h.finalDose(), 1e-9);
        // substring(2) skips the first two characters and leaves only the dosing suffix.
        assertEquals(" q8h", q8h.getML().substring(2));
        assertEquals("mg q8h", q8h.getMgText());
        // With a frequency of 5, the whole 3 mL day volume comes back undivided.
        assertEquals(30 * 5 * 10 / 500.0, drug("500", "mg", "5", "mg/kg", "day", "5", 30, 10000.0).finalDose(), 1e-9);
        assertEquals("mL single dose", drug("500", "mg", "5", "mg", "single", "24", 1, 0.0).getML());
    }

    @Test
    public void bolusDoseFromARateAndDuration() {
        // 50 mL/h for 0.5 h is 25 mL. At 500 mg in 100 mL that is 125 mg, and over 20 kg it is
        // 6.25 mg/kg.
        Drug d = drug("500", "mg", "100", "mg/kg", "bolus", "24", 0, 20000.0);
        assertEquals(6.25, d.calc_bolus_dose_from_rate(50.0, 0.5), 1e-9);
        // The solvent here is 0, yet the same 6.25 comes back once the original solvent is set to
        // 100.
        Drug undiluted = drug("500", "mg", "0", "mg/kg", "bolus", "24", 0, 20000.0);
        undiluted.setOriginal_solvent(100);
        assertEquals(6.25, undiluted.calc_bolus_dose_from_rate(50.0, 0.5), 1e-9);
    }

    @Test
    public void concentrationsMoveToSmallerUnitsBelowATenth() {
        // 4 mg in 100 mL is 0.04 mg/mL, under a tenth, so it is shown as 40 mcg/mL. 0.05 gram per
        // mL likewise becomes 50 mg/mL, while iu stays at 2.5.
        assertEquals("40mcg/mL", drug("4", "mg", "100", "mg", "min", "24", 1, 0.0).getDilutedConcentration());
        assertEquals("50mg/mL", drug("0.05", "gram", "1", "mg", "min", "24", 1, 0.0).getDilutedConcentration());
        assertEquals("2.5iu/mL", drug("25", "iu", "10", "iu", "min", "24", 1, 0.0).getDilutedConcentration());
        assertEquals("5 %", drug("5", "%", "100", "gram", "min", "24", 1, 0.0).getConcentration());
        // getConcentration keeps the stock form, strength over solvent. It moves 0.05 mg to 50 mcg
        // but leaves 200 mg as it is.
        assertEquals("50mcg / 1mL", drug("0.05", "mg", "1", "mg", "min", "24", 1, 0.0).getConcentration());
        assertEquals("200mg / 5mL", drug("200", "mg", "5", "mg", "min", "24", 1, 0.0).getConcentration());

        Drug diluted = drug("4", "mg", "100", "mg", "min", "24", 1, 0.0);
        // The 4 matches 40 mcg/mL times the 100 mL solvent, which is 4000 mcg, or 4 mg.
        assertEquals("4", diluted.getMG_from_Diluted_Maintenance(40));
        // 15 mg/kg for 70 kg is 1050 mg, which is 10.5 mg/mL in the 100 mL solvent. At 5 mg/mL the
        // same 1050 mg needs 210 mL.
        Drug bolus = drug("500", "mg", "100", "mg/kg", "dose", "24", 15, 70000.0);
        assertEquals("10.5mg/mL", bolus.getDilutedBolusConcentration());
        assertEquals("210", bolus.getDilution_from_Diluted_Bolus(5));
    }

    @Test
    public void reconstitutedDrugsUseTheWithdrawnVolume() {
        // 500 mg in 10 mL is 50 mg/mL. Withdrawing 2 mL takes 100 mg, and adding 8 mL of
        // reconstitution solvent makes 10 mL. With the reconstitution solvent at 0, the strength
        // returns to the full 500.
        Drug d = drug("500", "mg", "10", "mg", "single", "24", 100, 0.0);
        d.setUndiluted_solvent(2);
        d.setReconst_solvent(8);
        assertEquals(100, d.final_strenght(), 1e-9);
        assertEquals(10, d.final_solvent(), 1e-9);
        d.setReconst_solvent(0);
        assertEquals(500, d.final_strenght(), 1e-9);
    }

    /**
     * Weight unit 0 is kg and 1 is pound; height unit 0 is cm and 1 is inch, as the expected
     * weights below show.
     */
    private static Bundle bundle(double weight, int weightUnit, double height, int heightUnit, String gender) {
        Bundle b = new Bundle();
        b.putDouble("WEIGHT", weight);
        b.putInt("WEIGHT_UNIT", weightUnit);
        b.putDouble("HEIGHT", height);
        b.putInt("HEIGHT_UNIT", heightUnit);
        b.putString("GENDER", gender);
        return b;
    }

    @Test
    public void finalWeightInGramsFromKilogramsPoundsOrIdealBodyWeight() {
        // Weights come back in grams: 70 kg is 70000, and 150 pounds is 150 times 453.592.
        assertEquals(70000, new FinalWeight(bundle(70, 0, 0, 0, null), false).getFinalWeight(), 1e-9);
        assertEquals(150 * 453.592, new FinalWeight(bundle(150, 1, 0, 0, null), false).getFinalWeight(), 1e-6);
        assertEquals("Weight : <b>150 pound</b>", new FinalWeight(bundle(150, 1, 0, 0, null), false).finalMessage());
        // A null bundle yields a weight of 0 instead of failing.
        assertEquals(0, new FinalWeight(null, false).getFinalWeight(), 0);

        // With the IBW flag on, weight comes from height and gender. 170 cm is 66.93 inches, 6.93
        // over 60, so the weight is 50 + 6.93 times 2.3, about 65.94 kg. It is shown as 65.9 and
        // returned in grams.
        FinalWeight male = new FinalWeight(bundle(0, 0, 170, 0, "Male"), true);
        assertEquals(50 + (170 / 2.54 - 60) * 2.3, male.finalIBWNumber(), 1e-9);
        assertEquals(male.finalIBWNumber() * 1000, male.getFinalWeight(), 1e-9);
        assertEquals("<b>IBW : 65.9 KG </b> (170 cm)", male.finalMessage());
        // A female uses a 45.5 base, so 67 inches gives 45.5 + 7 times 2.3 = 61.6 kg.
        FinalWeight female = new FinalWeight(bundle(0, 0, 67, 1, "Female"), true);
        assertEquals(45.5 + 7 * 2.3, female.finalIBWNumber(), 1e-9);
    }
}
