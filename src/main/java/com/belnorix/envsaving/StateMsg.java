/*
 * Maps a temperature, humidity, CO2, PM2.5 or VOC reading to a fixed text label using bands whose
 * lower bounds are inclusive.
 */
package com.belnorix.envsaving;

public class StateMsg {

  public static String getTemperatureDesc(double temperature){
	  // Any ordinary number lands in a band, since the first test covers everything below and the
	  // last test everything above; for example 25.9 falls in [19,26) and 26 in the next band.
	  // Only NaN fails every comparison and returns "-".
	  if (temperature<10) return "非常寒冷";
	  else if (temperature>=10&&temperature<15) return "寒冷";
	  else if (temperature>=15&&temperature<19) return "稍有寒意";
	  else if (temperature>=19&&temperature<26) return "舒適";
	  else if (temperature>=26&&temperature<31) return "普通";
	  else if (temperature>=31) return "悶熱";
	  else return "-";
  }

  public static String getHumidityDesc(double humidity){
	  if (humidity<40) return "乾燥";
	  else if (humidity>=40&&humidity<70) return "舒適";
	  else if (humidity>=70) return "潮濕";
	  else return "-";
  }
  
  public static String getCo2Desc(double co2){
	  if (co2<350) return "通風良好";
	  else if (co2>=350&&co2<700) return "舒適";
	  else if (co2>=700&&co2<1000) return "普通";
	  else if (co2>=1000) return "悶";
	  else return "-";
  }
  
  public static String getPm25Desc(double fine){
	  if (fine<12) return "良好";
	  else if (fine>=12&&fine<35.5) return "普通";
	  else if (fine>=35.5&&fine<54.5) return "易過敏";
	  else if (fine>=54.5) return "不健康";
	  else return "-";
  }
  
  public static String getVocDesc(double voc){
	  if (voc<87) return "極佳";
	  else if (voc>=87&&voc<261) return "良好";
	  else if (voc>=261&&voc<560) return "普通";
	  else if (voc>=560) return "危險";
	  else return "-";
  }

}
