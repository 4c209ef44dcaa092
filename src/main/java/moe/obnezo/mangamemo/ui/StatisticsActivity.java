package moe.obnezo.mangamemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import moe.obnezo.mangamemo.MangaMemoApplication;
import moe.obnezo.mangamemo.R;

import unnamed.AppUtils;
import unnamed.CostValueFormatter;
import unnamed.CountValueFormatter;
import unnamed.PublicationDate;
import unnamed.PublicationDatabase;
import unnamed.PublicationStatus.FollowStatus;
import unnamed.PublicationStatus.MonthSlot;

/**
 * Набор статистик по периодическим изданиям
 *
 */
public class StatisticsActivity extends Activity {

  // Выбранный месяц контрольной даты отслеживаемых периодический изданий, отображаемый диаграммой
  private PublicationDate followedMonth = null;
  // Выбранный месяц контрольной даты новых выпусков периодический изданий, отображаемый диаграммой
  private PublicationDate publicationsMonth = null;

  // Некоторые статистики представляют из себя диаграмму, которая отображает три месяца: предыдущий, текущий и следующий.

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppUtils.initActivity();
    setContentView(R.layout.activity_statistics);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    // Значения по умолчанию касаются текущего месяца.
    if (savedInstanceState != null) {
      // These keys must match the ones written in onSaveInstanceState, or a restored activity gets
      // null months and the click handlers fail when they step them.
      followedMonth = (PublicationDate)savedInstanceState.getSerializable("mPieChartFollowedPublicationsDistributionByPublisherMonthSelected");
      publicationsMonth = (PublicationDate)savedInstanceState.getSerializable("mPieChartPublicationsDistributionByPublisherMonthSelected");
    } else {
      followedMonth = PublicationDate.currentMonth();
      publicationsMonth = PublicationDate.currentMonth();
    }

    PublicationDatabase db = PublicationDatabase.openReadable(this);
    // Отслеживаемых периодических изданий по статусу отслеживания.
    Map<FollowStatus, Short> statusCounts = db.getStatusCounts();
    // Стоимость отслеживаемых периодических изданий.
    Map<PublicationDate, Pair<Short, Float>> priceTotalsPeriodicPublications = db.getMonthlyFollowedTotals();

    // Дата и формат для поиска данных за предыдущий период.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
    // One date is stepped -1, +1, +1, so the three queries cover the previous, current and next
    // month, each passed as a "yyyy-MM" string.
    PublicationDate followedPeriod = PublicationDate.currentMonth();
    followedPeriod.add(Calendar.MONTH, -1);
    // Отслеживаемые периодические издания по издателям за предыдущий месяц.
    Map<String, Short> followedSeriesByPublisherForPreviousMonth = db.getPublisherCountsForFollowedMonth(sdf.format(followedPeriod.getTime()));
    followedPeriod.add(Calendar.MONTH, 1); // Вернуть то, с чего начали.
    Map<String, Short> followedSeriesByPublisherForCurrentMonth = db.getPublisherCountsForFollowedMonth(sdf.format(followedPeriod.getTime()));
    followedPeriod.add(Calendar.MONTH, 1);
    Map<String, Short> followedSeriesByPublisherForNextMonth = db.getPublisherCountsForFollowedMonth(sdf.format(followedPeriod.getTime()));

    // Общая стоимость новых выпусков периодических изданий.
    Map<PublicationDate, Pair<Short, Float>> totalsPublications = db.getMonthlyPriceTotals();

    PublicationDate period = PublicationDate.currentMonth();
    period.add(Calendar.MONTH, -1); // Начальная дата периода.
    Map<String, Short> publicationsByPublisherForPreviousMonth = db.getPublisherCountsForMonth(sdf.format(period.getTime()));
    period.add(Calendar.MONTH, 1); // Вернуть то, с чего начали.
    Map<String, Short> publicationsByPublisherForCurrentMonth = db.getPublisherCountsForMonth(sdf.format(period.getTime()));
    period.add(Calendar.MONTH, 1);
    Map<String, Short> publicationsByPublisherForNextMonth = db.getPublisherCountsForMonth(sdf.format(period.getTime()));

    // Все нужные данные получены, соединение с БД больше не нужно для данного действия.
    db.close();

    // По модели отслеживания

    // Ожидаемые.
    TextView lblNumPeriodicPublicationsWaiting = findViewById(R.id.statisticsDetailsFollowedPublicationsWaiting);
    // Each template gets its count from statusCounts. The total below is the sum of the same three
    // statuses.
    lblNumPeriodicPublicationsWaiting.setText(String.format(getString(R.string.statistics_details_followed_publications_waiting), statusCounts.get(FollowStatus.WAITING)));
    // Отдельные выпуски.
    TextView lblNumPeriodicPublicationsSingleRelease = findViewById(R.id.statisticsDetailsFollowedPublicationsSingleReleases);
    lblNumPeriodicPublicationsSingleRelease.setText(String.format(getString(R.string.statistics_details_followed_publications_single_releases), statusCounts.get(FollowStatus.SINGLE_RELEASE)));
    // Сериалы.
    TextView lblNumPeriodicPublicationsSeries = findViewById(R.id.statisticsDetailsFollowedPublicationsSeries);
    lblNumPeriodicPublicationsSeries.setText(String.format(getString(R.string.statistics_details_followed_publications_series), statusCounts.get(FollowStatus.SERIES)));
    // Всего периодических издания.
    TextView lblNumTotalPeriodicPublications = findViewById(R.id.statisticsDetailsFollowedTotal);
    lblNumTotalPeriodicPublications.setText(String.format(getString(R.string.statistics_details_followed_publications_total), statusCounts.get(FollowStatus.WAITING) + statusCounts.get(FollowStatus.SINGLE_RELEASE) + statusCounts.get(FollowStatus.SERIES)));

    // По времени

    // Есть отслеживаемые издания.
    if (priceTotalsPeriodicPublications.size() != 0) {
      CombinedChart chart = findViewById(R.id.combinedChartFollowedPublicationsDistributionByMonth);
      setupCombinedChart(
          chart,
          priceTotalsPeriodicPublications,
          getString(R.string.statistics_followed_publications_legend_number),
          getString(R.string.statistics_followed_publications_legend_cost)
      );

    } else { // Нет отслеживаемых периодических изданий.
      View chart = findViewById(R.id.publicationsFollowedByMonth);
      chart.setVisibility(View.GONE);
    }

    if (priceTotalsPeriodicPublications.size() != 0) {
      // The charts are filled in the order previous, current, next. The flipper's children must
      // sit at the positions MonthSlot gives for PREVIOUS, CURRENT and NEXT.
      PublicationDate date = PublicationDate.currentMonth();
      date.add(Calendar.MONTH, -1);
      PieChart previousMonthChart = findViewById(R.id.pieChartFollowedPublicationsDistributionByPublisherPreviousMonth);
      setupPieChart(
          previousMonthChart,
          followedSeriesByPublisherForPreviousMonth,
          date.toString()
      );
      date.add(Calendar.MONTH, 1);
      PieChart currentMonthChart = findViewById(R.id.pieChartFollowedPublicationsDistributionByPublisherCurrentMonth);
      setupPieChart(
          currentMonthChart,
          followedSeriesByPublisherForCurrentMonth,
          date.toString()
      );
      date.add(Calendar.MONTH, 1);
      PieChart nextMonthChart = findViewById(R.id.pieChartFollowedPublicationsDistributionByPublisherNextMonth);
      setupPieChart(
          nextMonthChart,
          followedSeriesByPublisherForNextMonth,
          date.toString()
      );

      // Переключатель вид.
      final ViewFlipper flipper = findViewById(R.id.viewFlipperFollowedPublicationsDistributionByPublisher);
      // The child is chosen here without animation. When updateMonthNavigation runs next, the
      // displayed child already matches, so it only sets button visibility and makes the buttons
      // clickable again.
      flipper.setDisplayedChild(getFlipperPosition(followedMonth).getIndex());
      final ImageButton btnPrevMonth = findViewById(R.id.imageButtonFollowedPublicationsDistributionByPublisherPreviousMonth);
      final ImageButton btnNextMonth = findViewById(R.id.imageButtonFollowedPublicationsDistributionByPublisherNextMonth);
      updateMonthNavigation(flipper, followedMonth, btnPrevMonth, btnNextMonth);
      btnPrevMonth.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // followedMonth is changed in place. It is the same object saved in
              // onSaveInstanceState, so the selected month survives recreation. Stepping stays
              // within one month of today because updateMonthNavigation hides the button that
              // points further out.
              followedMonth.add(Calendar.MONTH, -1);
              updateMonthNavigation(flipper, followedMonth, btnPrevMonth, btnNextMonth);
            }
          }
      );
      btnNextMonth.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              followedMonth.add(Calendar.MONTH, 1);
              updateMonthNavigation(flipper, followedMonth, btnPrevMonth, btnNextMonth);
            }
          }
      );
    } else {
      View section = findViewById(R.id.followedPublicationsDistributionByPublisher);
      section.setVisibility(View.GONE);
    }

    // Показ данных по новым выпускам.

    TableLayout tbl = findViewById(R.id.statisticsCumulativePublicationsTable);
    // Month names follow the language chosen in the app settings.
    SimpleDateFormat formatter = new SimpleDateFormat("MMMM", new Locale(MangaMemoApplication.getInstance().getSettings().getLanguage()));
    // Row 0 is the header. The pre-increment writes the first entry into row 1, so the table needs
    // one row per entry after the header.
    int rowIndex = 0; // Первая строка таблицы заголовок.
    for (Map.Entry<PublicationDate, Pair<Short, Float>> entry : totalsPublications.entrySet()) {
      TableRow row = (TableRow)tbl.getChildAt(++rowIndex);
      // Месяц таблицу.
      if (MangaMemoApplication.getInstance().getSettings().isJapaneseDateFormat()) {
        ((TextView)row.getChildAt(0)).setText(entry.getKey().toString());
      } else { // По названию месяца.
        String month = formatter.format(entry.getKey().getTime());
        // Only the first letter is uppercased. For example, "январь" becomes "Январь".
        month = month.substring(0, 1).toUpperCase() + month.substring(1); // Месяц на русском языке начинается с маленькой буквы.
        ((TextView)row.getChildAt(0)).setText(month);
      }
      // Количество новых выпусков.
      ((TextView)row.getChildAt(2)).setText(entry.getValue().first.toString());
      CostValueFormatter cf = new CostValueFormatter();
      // Общая стоимость новых выпусков.
      ((TextView)row.getChildAt(4)).setText(cf.format(entry.getValue().second));
      // Средняя выпуска.
      ((TextView)row.getChildAt(6)).setText(cf.format(entry.getValue().second / entry.getValue().first.shortValue()));
    }

    // Распределение новых выпусков по издателям.
    PublicationDate date = PublicationDate.currentMonth();
    date.add(Calendar.MONTH, -1);
    PieChart previousMonthChart = findViewById(R.id.pieChartPublicationsDistributionByPublisherPreviousMonth);
    setupPieChart(previousMonthChart, publicationsByPublisherForPreviousMonth, date.toString());
    date.add(Calendar.MONTH, 1);
    PieChart currentMonthChart = findViewById(R.id.pieChartPublicationsDistributionByPublisherCurrentMonth);
    setupPieChart(currentMonthChart, publicationsByPublisherForCurrentMonth, date.toString());
    date.add(Calendar.MONTH, 1);
    PieChart nextMonthChart = findViewById(R.id.pieChartPublicationsDistributionByPublisherNextMonth);
    setupPieChart(nextMonthChart, publicationsByPublisherForNextMonth, date.toString());

    final ViewFlipper flipper = findViewById(R.id.viewFlipperPublicationsDistributionByPublisher);
    // The same flipper setup as the followed section, driven by publicationsMonth.
    flipper.setDisplayedChild(getFlipperPosition(publicationsMonth).getIndex());
    final ImageButton btnPrevMonth = findViewById(R.id.imageButtonPublicationsDistributionByPublisherPreviousMonth);
    final ImageButton btnNextMonth = findViewById(R.id.imageButtonPublicationsDistributionByPublisherNextMonth);
    updateMonthNavigation(flipper, publicationsMonth, btnPrevMonth, btnNextMonth);
    btnPrevMonth.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            publicationsMonth.add(Calendar.MONTH, -1);
            updateMonthNavigation(flipper, publicationsMonth, btnPrevMonth, btnNextMonth);
          }
        }
    );
    btnNextMonth.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            publicationsMonth.add(Calendar.MONTH, 1);
            updateMonthNavigation(flipper, publicationsMonth, btnPrevMonth, btnNextMonth);
          }
        }
    );
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The keys here must match the ones read in onCreate.
    savedInstanceState.putSerializable("mPieChartFollowedPublicationsDistributionByPublisherMonthSelected", followedMonth);
    savedInstanceState.putSerializable("mPieChartPublicationsDistributionByPublisherMonthSelected", publicationsMonth);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home: // Возврат на главное окно.
        // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
        // activities above it are closed, rather than a new copy being stacked.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Отредактировать диаграмму.
   * @param chart Диаграмма.
   * @param data Данные.
   * @param barLabel Подпись к столбчатой диаграмме.
   * @param lineLabel Подпись к линейной диаграмме.
   */
  private void setupCombinedChart(CombinedChart chart, final Map<PublicationDate, Pair<Short, Float>> data, String barLabel, String lineLabel) {
    // Скрыть описание.
    chart.setDescription(null);
    // Отключить удвоение масштабования по двойному нажатию.
    chart.setDoubleTapToZoomEnabled(false);
    // Отключить изменения масштабирования.
    chart.setScaleEnabled(false);
    // Bars are drawn first, so the cost line is drawn on top of them.
    chart.setDrawOrder(new CombinedChart.DrawOrder[] {CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE});
    // Отключить отображение осей и шкалы Y.
    YAxis y = chart.getAxisRight();
    y.setDrawAxisLine(false);
    y.setDrawGridLines(false);
    y.setDrawLabels(false);
    // Отдельно отрисовка шкалы X.
    XAxis x = chart.getXAxis();
    x.setDrawGridLines(false);
    // With granularity 1 and a range from -0.5 to 2.5, the axis holds three slots at x = 0, 1 and
    // 2. The half-slot margins keep the edge bars from being clipped. More than three entries
    // would fall outside the visible range.
    x.setGranularity(1f);
    x.setAxisMinimum(-0.5f);
    x.setAxisMaximum(2.5f);
    x.setPosition(XAxis.XAxisPosition.BOTTOM);
    // Параметры оси Y.
    y = chart.getAxisLeft();
    // Немного выше на оси Y, так, чтобы самые верхние надписи были видны.
    y.setSpaceTop(15f);
    // Число на целое число.
    y.setValueFormatter(new CountValueFormatter());
    // Counts and costs both use the left axis, so they share one scale with whole-number steps.
    y.setGranularity(1f);
    // Наполнение диаграммы и отображение данных.
    if (data.size() != 0) {
      // Создание данных.
      CombinedData cd = new CombinedData();
      // Столбчатая данные.
      ArrayList<BarEntry> barValues = new ArrayList<BarEntry>(data.size());
      // Подписи на оси X строятся из названия месяцев, поэтому их отображает анонимного класса IAxisValueFormatter, через который происходит отображение.
      final ArrayList<String> xLabels = new ArrayList<String>(data.size());
      // Линейные данные.
      ArrayList<Entry> lineValues = new ArrayList<Entry>(data.size());
      // Заполнить столбчатые и линейные данные, так как они происходят от одного отслеживаемого периодического издания.
      int counterBarEntry = 0;
      SimpleDateFormat formatter = new SimpleDateFormat("MMMM", new Locale(MangaMemoApplication.getInstance().getSettings().getLanguage()));
      // The same pass fills the labels and both datasets, so label i, bar i and line point i
      // always belong to the same map entry, in the map's iteration order.
      for (Map.Entry<PublicationDate, Pair<Short, Float>> entry : data.entrySet()) {
        if (MangaMemoApplication.getInstance().getSettings().isJapaneseDateFormat()) { // Месяц таблицу.
          xLabels.add(entry.getKey().toString());
        } else { // По названию месяца.
          String month = formatter.format(entry.getKey().getTime());
          xLabels.add(month.substring(0, 1).toUpperCase() + month.substring(1)); // Месяц на русском языке начинается с маленькой буквы.
        }
        barValues.add(new BarEntry(counterBarEntry, entry.getValue().first.shortValue()));
        lineValues.add(new Entry(counterBarEntry, entry.getValue().second.floatValue()));
        ++counterBarEntry;
      }
      // Наполнение оси X.
      x.setValueFormatter(
          new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
              // Заменять, числовое содержимое на строки.
              return value < xLabels.size() ? xLabels.get((int)value) : "";
            }
          }
      );
      // Столбчатая диаграмма.
      BarData columns = new BarData();
      // Набор данных.
      BarDataSet set = new BarDataSet(barValues, barLabel);
      set.setColor(Color.rgb(60, 220, 78));
      set.setValueTextColor(Color.rgb(24, 117, 41));
      set.setValueTextSize(11f);
      // Число на целое число.
      set.setValueFormatter(new CountValueFormatter());
      // Добавить набор данных на диаграмму.
      columns.addDataSet(set);
      // Установить зависимость от оси Y.
      set.setAxisDependency(YAxis.AxisDependency.LEFT);
      // Передать данные диаграммы.
      cd.setData(columns);
      // Линейный данные.
      LineData linedata = new LineData();
      // One color is used for the line, the circles and the fill, so the cost series reads as a
      // single series.
      int color = Color.rgb(255, 229, 162);
      LineDataSet lineSet = new LineDataSet(lineValues, lineLabel);
      lineSet.setLineWidth(2.5f);
      lineSet.setColor(color);
      lineSet.setCircleColor(color);
      lineSet.setCircleRadius(5f);
      lineSet.setCircleHoleRadius(3f);
      lineSet.setFillColor(color);
      lineSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
      lineSet.setValueTextColor(Color.rgb(255, 154, 0));
      lineSet.setValueFormatter(new CostValueFormatter());
      lineSet.setValueTextSize(11f);
      lineSet.setAxisDependency(YAxis.AxisDependency.LEFT);
      // Добавить набор данных на диаграмму.
      linedata.addDataSet(lineSet);
      // Передать данные диаграммы.
      cd.setData(linedata);
      // Отображение данных на диаграмме.
      chart.setData(cd);
    } else { // Нет данных.
      chart.setNoDataText(getString(R.string.no_data_to_display));
    }

    chart.invalidate();
  }

  /**
   * Сконфигурировать круговую диаграмму.
   * @param chart Диаграмма.
   * @param data Данные.
   * @param month Дата.
   */
  private void setupPieChart(PieChart chart, Map<String, Short> data, String month) {
    // Использовать значения в процентах.
    chart.setUsePercentValues(true);
    // Скрыть описание.
    chart.setDescription(null);
    // Скрыть подписи.
    chart.setDrawEntryLabels(false);
    // Запретить вращение диаграммы мышью или пальцем.
    chart.setRotationEnabled(false);
    // Включить обтекание для легенды.
    chart.getLegend().setWordWrapEnabled(true);
    // Отображение в центре месяца.
    if (AppUtils.isNotEmpty(month)) {
      // Each space becomes a line break, so the center text can take several lines.
      chart.setCenterText(month.replace(' ', '\n'));
      chart.setCenterTextSize(14f);
    }

    // The input is copied in its own iteration order while the total is summed as a float. The
    // total is the denominator for each slice's share.
    if (data.size() != 0) {
      // Копия набора данных с сохранением порядка и подсчёт суммы.
      int size = data.size();
      Map<String, Short> sorted = new LinkedHashMap<String, Short>(size);
      float total = 0;
      for (Map.Entry<String, Short> entry : data.entrySet()) {
        sorted.put(entry.getKey(), entry.getValue());
        total += entry.getValue().shortValue();
      }
      // Проинициализировать значения диаграммы.
      ArrayList<PieEntry> yValues = new ArrayList<PieEntry>(data.size());
      Pair<String, Short> other = null; // Пара значений для поля Прочие.
      for (Map.Entry<String, Short> entry : sorted.entrySet()) {
        // Слагаемые менее 4% от целого помещать в поле Прочие.
        if ((entry.getValue().shortValue() / total) >= 0.04f) {
          float number = entry.getValue().shortValue();
          String key = entry.getKey();
          yValues.add(new PieEntry(number, key));
        } else {
          // Создать запись поля Прочие.
          if (other == null) {
            // Small publishers are joined into one Other slice. Its title lists their names
            // separated by commas, and its value is the sum of their counts.
            other = new Pair<String, Short>(entry.getKey(), entry.getValue());
          } else { // Запись существует, добавить сюда слагаемое.
            // Дополнить запись издателем через запятую.
            String key = other.first + ", " + entry.getKey();
            // Добавить значение слагаемое.
            Short number = (short)(other.second.shortValue() + entry.getValue().shortValue());
            // Обновленная запись.
            other = new Pair<String, Short>(key, number);
          }
        }
      }
      if (other != null) {
        float number = other.second.shortValue();
        // Other is added last, after the publishers that kept their own slices. It is titled even
        // when only one publisher fell into it.
        String title = String.format(getString(R.string.statistics_publications_other), other.first);
        yValues.add(new PieEntry(number, title));
      }
      // The dataset has no label. The legend shows one entry per slice from the PieEntry titles.
      PieDataSet dataSet = new PieDataSet(yValues, null);
      // Зазор между данными.
      dataSet.setSliceSpace(5f);
      // Смещение выбранного сектора диаграммы.
      dataSet.setSelectionShift(8f);

      // Цвет секторов.
      dataSet.setValueTextSize(10f);
      // Slice colors are taken in palette order. If there are more slices than colors, the chart
      // reuses the list from the start.
      dataSet.setColors(getChartColors());
      // Добавить данные на диаграмму.
      PieData pdata = new PieData(dataSet);
      // Отображение количества процентов в долях единицы.
      pdata.setValueFormatter(new PercentFormatter());
      // Присоединение данных.
      chart.setData(pdata);
    } else {
      chart.setNoDataText(getString(R.string.no_data_to_display));
    }
    // Отметить, что данные диаграммы изменились.
    chart.invalidate();
  }

  /**
   * Настроить переключение диаграмм и кнопки.
   * @param flipper Переключение диаграмм.
   * @param month Стартовый месяц переключения.
   * @param btnPrevMonth Кнопка показа предыдущей диаграммы.
   * @param btnNextMonth Кнопка показа следующей диаграммы.
   */
  private void updateMonthNavigation(ViewFlipper flipper, final PublicationDate month, final ImageButton btnPrevMonth, final ImageButton btnNextMonth) {
    final PublicationDate today = PublicationDate.currentMonth();

    // Both buttons stay unclickable until the flip finishes, when the incoming animation ends or
    // at once without animation. This keeps a second tap from starting a flip while one is
    // running.
    btnPrevMonth.setClickable(false);
    btnNextMonth.setClickable(false);

    // In the past month, the previous button is hidden because only three months are kept.
    if (month.isBefore(today)) {
      btnPrevMonth.setVisibility(View.INVISIBLE);
      btnNextMonth.setVisibility(View.VISIBLE);
      if (flipper.getDisplayedChild() != MonthSlot.PREVIOUS.getIndex()) {
        if (MangaMemoApplication.getInstance().getSettings().isAnimations()) {
          // The previous child enters from the left while the current one leaves to the right.
          flipper.setInAnimation(this, R.anim.anim_in_from_left);
          flipper.setOutAnimation(this, R.anim.anim_out_to_right);
          flipper.getInAnimation().setAnimationListener(
            new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {}

              @Override
              public void onAnimationRepeat(Animation animation) {}

              @Override
              public void onAnimationEnd(Animation animation) {
                // Разрешить нажимать на кнопки после окончания анимации.
                btnPrevMonth.setClickable(true);
                btnNextMonth.setClickable(true);
              }
            }
          );
        } else {
          // Анимация замещения диаграммы не воспроизводится.
          flipper.setInAnimation(null);
          flipper.setOutAnimation(null);
          // Разрешить нажимать на кнопки.
          btnPrevMonth.setClickable(true);
          btnNextMonth.setClickable(true);
        }
        // Проигрывание анимации.
        flipper.showPrevious();
      } else {
        // Разрешить нажимать на кнопки.
        btnPrevMonth.setClickable(true);
        btnNextMonth.setClickable(true);
      }
    } else if (month.isAfter(today)) {
      btnPrevMonth.setVisibility(View.VISIBLE);
      btnNextMonth.setVisibility(View.INVISIBLE);
      if (flipper.getDisplayedChild() != MonthSlot.NEXT.getIndex()) {
        if (MangaMemoApplication.getInstance().getSettings().isAnimations()) {
          flipper.setInAnimation(this, R.anim.anim_in_from_right);
          flipper.setOutAnimation(this, R.anim.anim_out_to_left);
          flipper.getInAnimation().setAnimationListener(
              new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                  // Разрешить нажимать на кнопки после окончания анимации.
                  btnPrevMonth.setClickable(true);
                  btnNextMonth.setClickable(true);
                }
              }
          );
        } else {
          // Анимация замещения диаграммы не воспроизводится.
          flipper.setInAnimation(null);
          flipper.setOutAnimation(null);
          // Разрешить нажимать на кнопки.
          btnPrevMonth.setClickable(true);
          btnNextMonth.setClickable(true);
        }
        // Проигрывание анимации.
        flipper.showNext();
      } else {
        // Разрешить нажимать на кнопки.
        btnPrevMonth.setClickable(true);
        btnNextMonth.setClickable(true);
      }
    } else { // currentMonth
      btnPrevMonth.setVisibility(View.VISIBLE);
      btnNextMonth.setVisibility(View.VISIBLE);
      if (flipper.getDisplayedChild() != MonthSlot.CURRENT.getIndex()) {
        // This listener is shared by both directions. It makes the buttons clickable again once
        // the incoming animation ends.
        Animation.AnimationListener listener = new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {}

          @Override
          public void onAnimationRepeat(Animation animation) {}

          @Override
          public void onAnimationEnd(Animation animation) {
            // Разрешить нажимать на кнопки после окончания анимации.
            btnPrevMonth.setClickable(true);
            btnNextMonth.setClickable(true);
          }
        };

        if (flipper.getDisplayedChild() == MonthSlot.PREVIOUS.getIndex()) {
          if (MangaMemoApplication.getInstance().getSettings().isAnimations()) {
            flipper.setInAnimation(this, R.anim.anim_in_from_right);
            flipper.setOutAnimation(this, R.anim.anim_out_to_left);
            flipper.getInAnimation().setAnimationListener(listener);
          } else {
            // Анимация замещения диаграммы не воспроизводится.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            // Разрешить нажимать на кнопки.
            btnPrevMonth.setClickable(true);
            btnNextMonth.setClickable(true);
          }
          // Проигрывание анимации.
          flipper.showNext();
        } else { // MonthSlot.NEXT
          if (MangaMemoApplication.getInstance().getSettings().isAnimations()) {
            flipper.setInAnimation(this, R.anim.anim_in_from_left);
            flipper.setOutAnimation(this, R.anim.anim_out_to_right);
            flipper.getInAnimation().setAnimationListener(listener);
          } else {
            // Анимация замещения диаграммы не воспроизводится.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            // Разрешить нажимать на кнопки.
            btnPrevMonth.setClickable(true);
            btnNextMonth.setClickable(true);
          }
          // Проигрывание анимации.
          flipper.showPrevious();
        }
      } else {
        // Разрешить нажимать на кнопки.
        btnPrevMonth.setClickable(true);
        btnNextMonth.setClickable(true);
      }
    }
  }

  /**
   * Возвратить нужное положение для переключателя.
   * @param current Месяц по которому определяет положение.
   * @return Положение.
   */
  private MonthSlot getFlipperPosition(PublicationDate current) {
    // Any month before today maps to PREVIOUS and any month after today maps to NEXT, however far
    // away it is. A saved month restored long after saving still picks one of the three slots.
    PublicationDate today = PublicationDate.currentMonth();

    if (current.isBefore(today)) {
      return MonthSlot.PREVIOUS;
    } else if (current.isAfter(today)) {
      return MonthSlot.NEXT;
    } else { // currentMonth
      return MonthSlot.CURRENT;
    }
  }

  /**
   * Список цветов.
   * @return Цвета секторов диаграммы.
   */
  private List<Integer> getChartColors() {
    // The palettes are joined in a fixed order, so colors are assigned to slices the same way on
    // every draw.
    ArrayList<Integer> colors = new ArrayList<Integer>();
    for (int i: ColorTemplate.VORDIPLOM_COLORS) {
      colors.add(i);
    }
    for (int i: ColorTemplate.JOYFUL_COLORS) {
      colors.add(i);
    }
    for (int i: ColorTemplate.LIBERTY_COLORS) {
      colors.add(i);
    }
    for (int i: ColorTemplate.PASTEL_COLORS) {
      colors.add(i);
    }
    for (int i: ColorTemplate.COLORFUL_COLORS) {
      colors.add(i);
    }
    return colors;
  }

}
