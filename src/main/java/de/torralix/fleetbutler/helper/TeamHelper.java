/*
 * Reads the invoice link, the subscription management link and the newsletter consent text from
 * the team the SDK holds as selected. A selected team that lacks the value also gives null.
 */
package de.torralix.fleetbutler.helper;

import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Team;

/**
 * What the selected team offers; null without a selected team.
 */
public class TeamHelper {

    public static String getInvoicesUrl() {
        Team team = Api.getInstance().getSelectedTeam();
        return team != null ? team.invoicesUrl : null;
    }

    public static String getSubscriptionsManagementUrl() {
        Team team = Api.getInstance().getSelectedTeam();
        return team != null ? team.subscriptionsManagementUrl : null;
    }

    public static String getNewsletterConsentText() {
        Team team = Api.getInstance().getSelectedTeam();
        return team != null ? team.newsletterConsentText : null;
    }
}
