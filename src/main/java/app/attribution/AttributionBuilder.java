/*
 * Assembles an Attribution.AttributionData from touch geometry, a label, a payload, flags, a Uri
 * and five attribution maps through one static factory; the singleton INSTANCE holds no state.
 */
package app.attribution;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import java.util.Map;

import model.Attribution;
import util.Checks;

public final class AttributionBuilder {

  public static final AttributionBuilder INSTANCE = new AttributionBuilder();

  private AttributionBuilder() {
  }

  public static final Attribution.AttributionData createAttribution(Map<String, ? extends Object> componentAttribution, 
      Map<String, ? extends Object> shortcutAttribution, Map<String, ? extends Object> installAttribution, 
      Map<String, ? extends Object> campaignAttribution, Rect rect, String label, PointF point, 
      Map<String, ? extends Object> referrerAttribution, Object data, boolean active, Uri uri) {
    // Only these two maps are checked; the other maps, label, data and uri may be null and are
    // stored by reference as given.
    Checks.checkParameterNotNull(componentAttribution, "componentAttribution");
    Checks.checkParameterNotNull(shortcutAttribution, "shortcutAttribution");

    Attribution.AttributionData attribution = new Attribution.AttributionData();
    // A null rect or point leaves the size or touch fields at their defaults; a rect spanning
    // (10,20) to (110,70) gives width 100 and height 50.
    if (rect != null) {
      attribution.width = rect.width();
      attribution.height = rect.height();
    }
    
    attribution.label = label;
    if (point != null) {
      attribution.touchX = point.x;
      attribution.touchY = point.y;
    }
    
    attribution.data = data;
    attribution.active = active;
    attribution.uri = uri;
    
    attribution.installAttribution = installAttribution;
    attribution.referrerAttribution = referrerAttribution;
    attribution.shortcutAttribution = shortcutAttribution;
    attribution.componentAttribution = componentAttribution;
    attribution.campaignAttribution = campaignAttribution;
    
    return attribution;
  }

}
