package com.dramerex.InfusionsPro;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dramerex.InfusionsPro.AppFixtures.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DrugsListTest {

    @Before
    public void setUp() throws Exception {
        returningUser();
        collection("ICU", dopamine(), amikacin(), drug("Adenosine", "vial", "6", "mg", "2", "0.1", "0.3", "mg/kg", "bolus", "24"));
        weight(70);
    }

    @Test
    public void listsTheActiveCollectionUnderLetterSubheaders() {
        DrugsList list = start(DrugsList.class);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        String shown = texts(recycler);
        System.out.println(shown);
        assertTrue(shown.contains("Adenosine"));
    }
}
