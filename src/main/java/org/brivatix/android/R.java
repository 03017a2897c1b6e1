package org.brivatix.android;

public final class R {
   private R() {}

   public static final class drawable {
      public static int mythor_bg = 2130771968;
      public static int mythor_login = 2130771969;
      public static int mythor_login_ref = 2130771970;
      public static int mythor_logo = 2130771971;
      public static int ui_android = 2130771972;
      public static int ui_ataque = 2130771973;
      public static int ui_auto = 2130771974;
      public static int ui_banner_egida = 2130771975;
      public static int ui_banner_furia = 2130771976;
      public static int ui_bolsa = 2130771977;
      public static int ui_cerrar = 2130771978;
      public static int ui_chat = 2130771979;
      public static int ui_cofre = 2130771980;
      public static int ui_comerciar = 2130771981;
      public static int ui_config = 2130771982;
      public static int ui_corona = 2130771983;
      public static int ui_correo = 2130771984;
      public static int ui_correr = 2130771985;
      public static int ui_diario = 2130771986;
      public static int ui_escudo = 2130771987;
      public static int ui_espadas = 2130771988;
      public static int ui_eventos = 2130771989;
      public static int ui_exclamacion = 2130771990;
      public static int ui_grupo = 2130771991;
      public static int ui_habilidades = 2130771992;
      public static int ui_hogar = 2130771993;
      public static int ui_interrogacion = 2130771994;
      public static int ui_inventario = 2130771995;
      public static int ui_invitar = 2130771996;
      public static int ui_joystick = 2130771997;
      public static int ui_logo = 2130771998;
      public static int ui_logros = 2130771999;
      public static int ui_mapa = 2130772000;
      public static int ui_misiones = 2130772001;
      public static int ui_monedas = 2130772002;
      public static int ui_monturas = 2130772003;
      public static int ui_objetivo = 2130772004;
      public static int ui_observar = 2130772005;
      public static int ui_ok = 2130772006;
      public static int ui_pc = 2130772007;
      public static int ui_personaje = 2130772008;
      public static int ui_pocion = 2130772009;
      public static int ui_poderes = 2130772010;
      public static int ui_portal = 2130772011;
      public static int ui_recargar = 2130772012;
      public static int ui_recompensas = 2130772013;
      public static int ui_social = 2130772014;
      public static int ui_talentos = 2130772015;
      public static int ui_tienda = 2130772016;

      private drawable() {
         super();
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2130837504;

      private mipmap() {
         super();
      }
   }
}
