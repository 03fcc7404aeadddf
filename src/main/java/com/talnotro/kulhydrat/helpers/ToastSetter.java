package com.talnotro.kulhydrat.helpers;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.talnotro.kulhydrat.R;

public class ToastSetter extends Application {

    /**
     * Nothing shown here resets this flag, so after the first call every later call returns true.
     */
    public boolean backPressedOnce = false;

    //Toasten der beder brugeren trykke tilbage igen, inden vedkommende forlader appen
    public Toast toastClose;

    /**
     * Returns false and shows the exit toast on the first call, and true on later calls, meaning
     * the caller should exit.
     */
    public boolean HasPressedOnce(final Context context){
        //Hvis brugeren allerede har trykket back
        if (backPressedOnce) {
            //Lukker toasten
            if(toastClose != null || toastClose.getView().getWindowVisibility() == View.VISIBLE){
                toastClose.cancel();
            }

            //Returner sandt
            return true;
        }

        //Sæt boolen til at brugeren har trykket en gang
        backPressedOnce = true;

        //Viser brugeren udskrift om at de skal trykke en gang mere
        toastClose = Toast.makeText(context, context.getString(R.string.toaster_exit), Toast.LENGTH_LONG);
        toastClose.show();

        //Returner falsk
        return false;
    }
}
