package pl.velvitro.zalukaj_beta;

/**
 * A company the app can be branded for, as listed in res/raw/companies.json. Color is "#RRGGBB";
 * backgroundLogin and logoMin are drawable names.
 */
public class Company {
    private String name;
    private String color;
    private String backgroundLogin;
    private String logoMin;
    private String language;

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getBackgroundLogin() {
        return backgroundLogin;
    }

    public String getLogoMin() {
        return logoMin;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
