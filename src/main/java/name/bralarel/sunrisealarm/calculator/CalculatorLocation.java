package name.bralarel.sunrisealarm.calculator;

import com.luckycatlabs.sunrisesunset.dto.Location;

import java.math.BigDecimal;

/**
 * A latitude and longitude in degrees, as the sun calculator takes them.
 */
public class CalculatorLocation extends Location {
    public CalculatorLocation(BigDecimal latitude, BigDecimal longitude) {
        super(latitude.toPlainString(), longitude.toPlainString());
    }
}
