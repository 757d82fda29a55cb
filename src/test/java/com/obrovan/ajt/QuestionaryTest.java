/*
 * Exercises the seminar questionnaire screen: prefilling it from answers stored on the test
 * server, the sex and birthday choosers, the mutually exclusive checkboxes, field validation on
 * Send, and the request that Send makes. Small helpers type into, click and read views by id. The
 * chooser helpers open the screen's dialog, act on it and then idle the main looper, so the
 * dialog's result reaches the form before the next assertion. fillAllButChoosers leaves sex and
 * birthday to the tests, so each test can show which chooser, picked last, enables Send. Every
 * test signs in before it opens the form.
 */
package com.obrovan.ajt;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.obrovan.ajt.activity.QuestionaryActivity;
import com.obrovan.ajt.helpers.AlefQuery;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionaryTest extends AppTestBase {

    private QuestionaryActivity open() {
        // Opens the form for event id "201"; a successful send registers the user for this same id
        // on the server.
        return launch(QuestionaryActivity.class, QuestionaryActivity.createIntent("201"));
    }

    private static void type(QuestionaryActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String text(QuestionaryActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Uses performClick instead of setChecked so that the view's click listeners run, as they
     * would for a user tap.
     */
    private static void check(QuestionaryActivity form, int id) {
        form.findViewById(id).performClick();
    }

    private static boolean checked(QuestionaryActivity form, int id) {
        return ((android.widget.CompoundButton) form.findViewById(id)).isChecked();
    }

    /**
     * Opens the sex dialog from the form field, ticks the radio button given by button, then
     * presses the OK or Cancel button given by action.
     */
    private static void chooseSex(QuestionaryActivity form, int button, int action) {
        click(form, R.id.personalInfoSex);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(button)).setChecked(true);
        dialog.findViewById(action).performClick();
        // Idling the main looper runs the work the dialog posted before the caller reads the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseBirthday(QuestionaryActivity form, int year, int month, int day) {
        click(form, R.id.personalInfoBirthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker directly, and the positive button then passes that date to
        // the form's listener; month is zero-based, as in Calendar.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every field but the two choosers, which the tests pick last. */
    private static void fillAllButChoosers(QuestionaryActivity form) {
        type(form, R.id.personalInfoCountry, "Россия");
        type(form, R.id.personalInfoCity, "Москва");
        type(form, R.id.personalInfoName, "Анна");
        type(form, R.id.personalInfoFamilyName, "Иванова-Петрова");
        type(form, R.id.personalInfoPhone, "+79001234567");
        type(form, R.id.personalInfoEmail, "anna@example.com");
        type(form, R.id.personalInfoSocialLink, "http://social.example/anna");
        type(form, R.id.parentsInfoName, "Мария");
        type(form, R.id.parentsInfoPhone, "+79007654321");
        type(form, R.id.parentsInfoEmail, "maria@example.com");
        check(form, R.id.radio_2_friends);
        // Picking the other-years option and typing a text is sent as visit_community_years 4,
        // with the text in additional_visit_community, as the sending test checks.
        check(form, R.id.radio_other_years);
        type(form, R.id.visitCommunityOther, "полгода");
        check(form, R.id.radio_have_project_yes);
        type(form, R.id.aboutProject, "Клуб настольных игр");
        check(form, R.id.checkBoxRegional);
        check(form, R.id.checkBoxTeam);
        // After these three boxes the sent answers hold seminars_ajt as Regional and Team and an
        // empty programms_ajt.
        check(form, R.id.checkBoxNoPrograms);
        check(form, R.id.radio_vegan);
    }

    @Test
    public void storedAnswersFillTheFormAndNoAnswersLeaveItBlank() {
        String token = signIn();
        QuestionaryActivity blank = open();
        // An empty form starts both phone fields with a lone "+".
        assertEquals("+", text(blank, R.id.personalInfoPhone));
        assertEquals("+", text(blank, R.id.parentsInfoPhone));
        assertEquals("", text(blank, R.id.personalInfoName));

        // Stores answers on the server before the form opens so that the form's load finds them;
        // blockingGet waits until the server has taken them.
        AlefQuery.registrationForSeminar(null, "{\"country\":\"Израиль\",\"city\":\"Хайфа\",\"name\":\"Дан\","
                + "\"family_name\":\"Коэн\",\"gender\":\"male\",\"year_of_birth\":\"01.02.2003\",\"mobile_phone\":\"972 50 123 4567\","
                + "\"email\":\"dan@example.com\",\"social_link\":\"http://social.example/dan\",\"parent_contact\":{\"parent_name\":\"Ева\","
                + "\"parent_phone\":\"+972501112233\",\"parent_email\":\"eva@example.com\"},\"how_about\":3,\"how_about_description\":\"Газета\","
                + "\"visit_community_years\":1,\"have_a_project\":0,\"seminars_ajt\":[],\"programms_ajt\":[\"ILTC\"],\"food\":1}", token).blockingGet();
        QuestionaryActivity form = open();
        // Prefill arrives asynchronously, so the test waits on one field before it checks the
        // rest.
        waitFor("prefill", () -> text(form, R.id.personalInfoName).equals("Дан"));
        assertEquals("Израиль", text(form, R.id.personalInfoCountry));
        assertEquals(form.getString(R.string.sex_male), text(form, R.id.personalInfoSex));
        assertEquals("01.02.2003", text(form, R.id.personalInfoBirthday));
        // The stored phone "972 50 123 4567" is shown with its spaces removed and a leading plus
        // added.
        assertEquals("+972501234567", text(form, R.id.personalInfoPhone));
        assertEquals("Ева", text(form, R.id.parentsInfoName));
        // how_about counts from zero: 3 checks radio_4_other and shows the other-text field filled
        // from how_about_description, just as radio_2_friends is sent as 1.
        assertTrue(checked(form, R.id.radio_4_other));
        assertTrue(form.findViewById(R.id.aboutAJTOther).isShown());
        assertEquals("Газета", text(form, R.id.aboutAJTOther));
        // visit_community_years uses the same offset: 1 checks radio_2_years.
        assertTrue(checked(form, R.id.radio_2_years));
        assertTrue(checked(form, R.id.radio_have_project_no));
        // An empty seminars_ajt list ticks No seminars instead of leaving every box clear.
        assertTrue(checked(form, R.id.checkBoxNoSeminars));
        assertTrue(checked(form, R.id.checkBoxILTC));
        // food 1 maps to kosher; vegan is sent as 3.
        assertTrue(checked(form, R.id.radio_kosher));
    }

    @Test
    public void theChoosersKeepTheirRules() {
        signIn();
        QuestionaryActivity form = open();
        chooseSex(form, R.id.radioButtonMale, R.id.chooseSexOk);
        assertEquals(form.getString(R.string.sex_male), text(form, R.id.personalInfoSex));
        chooseSex(form, R.id.radioButtonFemale, R.id.chooseSexCancel);
        assertEquals(form.getString(R.string.sex_male), text(form, R.id.personalInfoSex));

        // A second screen with its own controller lets recreate() stand for a rotation while the
        // sex dialog is open.
        ActivityController<QuestionaryActivity> turned = Robolectric.buildActivity(QuestionaryActivity.class, QuestionaryActivity.createIntent("201")).setup();
        click(turned.get(), R.id.personalInfoSex);
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        ((RadioButton) restored.findViewById(R.id.radioButtonFemale)).setChecked(true);
        restored.findViewById(R.id.chooseSexOk).performClick();
        // The dialog is restored after recreate, and choosing female in it must update the new
        // activity, whose getSex reports 0 for female.
        assertEquals("the dialog restored after a turn sets the new screen", 0, turned.get().getSex());
        assertEquals(form.getString(R.string.sex_female), text(turned.get(), R.id.personalInfoSex));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // A birthday one day in the future is refused with a toast and leaves the field empty.
        chooseBirthday(form, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("Выбрана некорректная дата", lastToast());
        assertEquals("", text(form, R.id.personalInfoBirthday));
        // A date 121 years back also leaves the field empty.
        chooseBirthday(form, Calendar.getInstance().get(Calendar.YEAR) - 121, Calendar.JANUARY, 1);
        assertEquals("", text(form, R.id.personalInfoBirthday));
        chooseBirthday(form, 2004, Calendar.MAY, 15);
        // Accepted dates are shown as day.month.year with two digits for day and month:
        // Calendar.MAY is 4 when zero-based and is shown as 05.
        assertEquals("15.05.2004", text(form, R.id.personalInfoBirthday));

        // Ticking No seminars clears a ticked seminar, and ticking a seminar clears No seminars;
        // the programme boxes follow the same rule with No programs.
        check(form, R.id.checkBoxRegional);
        check(form, R.id.checkBoxNoSeminars);
        assertFalse(checked(form, R.id.checkBoxRegional));
        check(form, R.id.checkBoxTeam);
        assertFalse(checked(form, R.id.checkBoxNoSeminars));
        check(form, R.id.checkBoxNoPrograms);
        check(form, R.id.checkBoxCLTC);
        assertFalse(checked(form, R.id.checkBoxNoPrograms));

        // The phone field keeps its leading plus: typing "7900" with no plus yields "+7900".
        type(form, R.id.personalInfoPhone, "7900");
        assertEquals("+7900", text(form, R.id.personalInfoPhone));
    }

    /**
     * A field counts as failed when its background is a ColorDrawable in the fail_background
     * colour.
     */
    private static boolean failed(QuestionaryActivity form, int id) {
        Drawable background = form.findViewById(id).getBackground();
        return background instanceof ColorDrawable
                && ((ColorDrawable) background).getColor() == form.getResources().getColor(R.color.fail_background);
    }

    @Test
    public void sendingChecksEveryRuleAndMarksTheFailures() {
        signIn();
        QuestionaryActivity form = open();
        View send = form.findViewById(R.id.questionarySend);
        // Send stays disabled until every field is filled, both choosers included.
        assertFalse(send.isEnabled());
        fillAllButChoosers(form);
        chooseBirthday(form, 2004, Calendar.MAY, 15);
        assertFalse(send.isEnabled());
        chooseSex(form, R.id.radioButtonFemale, R.id.chooseSexOk);
        assertTrue("the sex chosen last enables Send", send.isEnabled());
        // Each of these four values fails its field's check while the rest of the form stays
        // valid, as the unmarked country field shows.
        type(form, R.id.personalInfoName, "Анна2");
        type(form, R.id.personalInfoPhone, "+79-00");
        type(form, R.id.parentsInfoEmail, "maria@");
        type(form, R.id.personalInfoSocialLink, "not a link");
        send.performClick();
        for (int id : new int[]{R.id.personalInfoName, R.id.personalInfoPhone, R.id.parentsInfoEmail, R.id.personalInfoSocialLink}) {
            assertTrue(form.getResources().getResourceEntryName(id), failed(form, id));
            // A failed field also gets an animation attached.
            assertNotNull("shakes", form.findViewById(id).getAnimation());
        }
        assertFalse(failed(form, R.id.personalInfoCountry));
        // Nothing is registered on the server while any field fails.
        assertEquals(Collections.emptyList(), server.registrationsOf(MAIL));

        type(form, R.id.personalInfoName, "Анна");
        // Typing into a failed field removes its mark without another Send.
        assertFalse("editing clears the mark", failed(form, R.id.personalInfoName));
    }

    @Test
    public void aValidFormIsSentAndShownNextTime() {
        String token = signIn();
        QuestionaryActivity form = open();
        fillAllButChoosers(form);
        chooseSex(form, R.id.radioButtonFemale, R.id.chooseSexOk);
        chooseBirthday(form, 2004, Calendar.MAY, 15);
        assertTrue("the birthday picked last enables Send", form.findViewById(R.id.questionarySend).isEnabled());
        form.findViewById(R.id.questionarySend).performClick();
        // The screen finishes once the server accepts the form.
        waitFor("sent", form::isFinishing);
        assertEquals(form.getString(R.string.questionary_successful_registration), lastToast());
        assertEquals(Collections.singletonList("201"), server.registrationsOf(MAIL));
        // Reads the stored answers back from the server to check the codes the form sent for each
        // choice.
        JsonObject stored = AlefQuery.registrationGetMyInfo(token).blockingGet().getAsJsonObject("data");
        assertEquals("female", stored.get("gender").getAsString());
        assertEquals(1, stored.get("how_about").getAsInt());
        assertEquals(4, stored.get("visit_community_years").getAsInt());
        assertEquals("полгода", stored.get("additional_visit_community").getAsString());
        assertEquals("[\"Regional\",\"Team\"]", stored.get("seminars_ajt").toString());
        assertEquals("[]", stored.get("programms_ajt").toString());
        assertEquals(3, stored.get("food").getAsInt());

        // Opening the form again prefills it with the answers just sent.
        QuestionaryActivity again = open();
        waitFor("prefill", () -> text(again, R.id.personalInfoName).equals("Анна"));
        assertTrue(checked(again, R.id.radio_vegan));
        assertTrue(checked(again, R.id.checkBoxTeam));
    }
}
